// Stands in for the host IDE's API: which module a file is in; no library roots are indexed here.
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
