// Stands in for the host IDE's API: a place in a file to open in an editor; there is no editor here, so opening it prints its path.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class OpenFileDescriptor implements com.intellij.pom.Navigatable {
  private final VirtualFile myFile;

  /**
   * The offset is dropped; the platform puts the caret there.
   */
  public OpenFileDescriptor(Project project, VirtualFile file, int offset) {
    myFile = file;
  }

  public OpenFileDescriptor(Project project, VirtualFile file) {
    this(project, file, 0);
  }

  @Override
  public void navigate(boolean requestFocus) {
    System.out.println("Opened in the editor: " + myFile.getPath());
  }
}
