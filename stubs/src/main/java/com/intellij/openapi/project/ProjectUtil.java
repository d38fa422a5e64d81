// Stands in for the host IDE's API: project helpers.
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

public final class ProjectUtil {
  private ProjectUtil() {
  }

  /** The open project whose folder holds the file. */
  public static Project guessProjectForContentFile(VirtualFile file, com.intellij.openapi.fileTypes.FileType fileType) {
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      if (project.getBasePath() != null && file.getPath().startsWith(project.getBasePath() + "/")) {
        return project;
      }
    }
    return null;
  }

  public static VirtualFile guessProjectDir(Project project) {
    return project.getBasePath() == null ? null : LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
  }
}
