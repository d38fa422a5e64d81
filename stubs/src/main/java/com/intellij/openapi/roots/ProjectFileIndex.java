// Stands in for the host IDE's API: which module and content root a file is in, and whether it is in a JavaScript library's source files.
package com.intellij.openapi.roots;

import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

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

  /** Whether the file is, or is under, a source file of one of the project's JavaScript libraries. */
  public boolean isInLibrarySource(VirtualFile file) {
    for (ScriptingLibraryModel library : JSLibraryManager.getInstance(myProject).getAllLibraries()) {
      for (VirtualFile source : library.getSourceFiles()) {
        if (VfsUtilCore.isAncestor(source, file, false)) {
          return true;
        }
      }
    }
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
