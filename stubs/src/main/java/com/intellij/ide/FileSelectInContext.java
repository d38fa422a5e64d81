// Stands in for the host IDE's API: Select In for a file.
package com.intellij.ide;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class FileSelectInContext implements SelectInContext {
  private final VirtualFile myFile;

  /**
   * Only the file is kept; project and editor provider are dropped, unlike the platform's class.
   */
  public FileSelectInContext(Project project, VirtualFile file, Object fileEditorProvider) {
    myFile = file;
  }

  @Override
  public VirtualFile getVirtualFile() {
    return myFile;
  }
}
