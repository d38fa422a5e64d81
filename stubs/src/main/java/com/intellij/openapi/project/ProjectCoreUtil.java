// Stands in for the host IDE's API: project helpers.
package com.intellij.openapi.project;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

public final class ProjectCoreUtil {
  private ProjectCoreUtil() {
  }

  /** Whether the file holds the project's own settings (under its .idea folder). */
  public static boolean isProjectOrWorkspaceFile(VirtualFile file, FileType fileType) {
    return file.getPath().contains("/.idea/");
  }
}
