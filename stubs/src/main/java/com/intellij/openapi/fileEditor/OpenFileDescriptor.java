// Stands in for the host IDE's API: a place in a file to open in an editor; there is no editor here.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class OpenFileDescriptor {
  public OpenFileDescriptor(Project project, VirtualFile file, int offset) {
  }

  public void navigate(boolean requestFocus) {
  }
}
