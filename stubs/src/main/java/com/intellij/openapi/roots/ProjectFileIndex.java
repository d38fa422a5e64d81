// Stands in for the host IDE's API: which module and content root a file is in; no library roots are indexed here.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class ProjectFileIndex {
  private final Project myProject;

  public ProjectFileIndex(Project project) {
    myProject = project;
  }

  public static ProjectFileIndex getInstance(Project project) {
    return new ProjectFileIndex(project);
  }

  /** The content root of the module that holds the file; null for a file outside the project. */
  public VirtualFile getContentRootForFile(VirtualFile file, boolean honorExclusion) {
    Module module = getModuleForFile(file);
    if (module != null) {
      for (VirtualFile root : ModuleRootManager.getInstance(module).getContentRoots()) {
        if (file.toNioPath().startsWith(root.toNioPath())) {
          return root;
        }
      }
    }
    return null;
  }

  public VirtualFile getContentRootForFile(VirtualFile file) {
    return getContentRootForFile(file, true);
  }

  /** Visits the folder and the files and folders under it, leaving out node_modules folders (excluded from the content here). */
  public boolean iterateContentUnderDirectory(VirtualFile dir, ContentIterator iterator) {
    if (!iterator.processFile(dir)) {
      return false;
    }
    if (dir.isDirectory()) {
      for (VirtualFile child : dir.getChildren()) {
        if (!child.getName().equals("node_modules") && !iterateContentUnderDirectory(child, iterator)) {
          return false;
        }
      }
    }
    return true;
  }

  public boolean isInLibrarySource(VirtualFile file) {
    return false;
  }

  public boolean isInLibraryClasses(VirtualFile file) {
    return false;
  }

  public Module getModuleForFile(VirtualFile file) {
    for (Module module : ModuleManager.getInstance(myProject).getModules()) {
      for (VirtualFile root : ModuleRootManager.getInstance(module).getContentRoots()) {
        if (file.toNioPath().startsWith(root.toNioPath())) {
          return module;
        }
      }
    }
    return null;
  }
}
