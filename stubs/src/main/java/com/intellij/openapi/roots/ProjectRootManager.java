// Stands in for the host IDE's API: gives the project's file index.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

import com.intellij.openapi.project.Project;

public class ProjectRootManager {
  private final ProjectFileIndex myFileIndex;
  private final Project myProject;

  public ProjectRootManager(Project project) {
    myFileIndex = new ProjectFileIndex(project);
    myProject = project;
  }

  public static ProjectRootManager getInstance(Project project) {
    return project.getService(ProjectRootManager.class);
  }

  public ProjectFileIndex getFileIndex() {
    return myFileIndex;
  }

  /** The content roots of the project's modules. */
  public VirtualFile[] getContentRoots() {
    java.util.List<VirtualFile> roots = new java.util.ArrayList<>();
    for (com.intellij.openapi.module.Module module : com.intellij.openapi.module.ModuleManager.getInstance(myProject).getModules()) {
      roots.addAll(java.util.Arrays.asList(ModuleRootManager.getInstance(module).getContentRoots()));
    }
    return roots.toArray(new VirtualFile[0]);
  }
}
