// Stands in for the host IDE's API: the text of a file as its elements see it.
package com.intellij.psi;

import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;

public class FileViewProvider {
  private final VirtualFile myFile;

  public FileViewProvider(VirtualFile file) {
    myFile = file;
  }

  public VirtualFile getVirtualFile() {
    return myFile;
  }

  public CharSequence getContents() {
    return FileDocumentManager.getInstance().getDocument(myFile).getCharsSequence();
  }
}
