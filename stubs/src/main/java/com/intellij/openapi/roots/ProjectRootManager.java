// Stands in for the host IDE's API: gives the project's file index.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class ProjectRootManager {
  private final Project myProject;
  private final ProjectFileIndex myFileIndex;

  public ProjectRootManager(Project project) {
    myProject = project;
    myFileIndex = new ProjectFileIndex(project);
  }

  public static ProjectRootManager getInstance(Project project) {
    return project.getService(ProjectRootManager.class);
  }

  public ProjectFileIndex getFileIndex() {
    return myFileIndex;
  }

  /** The project's one content root: its folder. */
  public VirtualFile[] getContentRoots() {
    VirtualFile baseDir = myProject.getBaseDir();
    return baseDir == null ? VirtualFile.EMPTY_ARRAY : new VirtualFile[]{baseDir};
  }
}
