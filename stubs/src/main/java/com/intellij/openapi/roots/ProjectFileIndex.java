// Stands in for the host IDE's API: the project's content; here its one content root is the project folder.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

public final class ProjectFileIndex {
  private final Project myProject;

  private ProjectFileIndex(Project project) {
    myProject = project;
  }

  public static ProjectFileIndex getInstance(Project project) {
    return new ProjectFileIndex(project);
  }

  public VirtualFile getContentRootForFile(VirtualFile file, boolean honorExclusion) {
    VirtualFile root = ProjectUtil.guessProjectDir(myProject);
    return root != null && VfsUtilCore.isAncestor(root, file, false) ? root : null;
  }
}
