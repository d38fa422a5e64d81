// Stands in for the host IDE's API: the text of a file as its elements see it.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public class FileViewProvider {
  private final PsiFile myFile;

  public FileViewProvider(PsiFile file) {
    myFile = file;
  }

  public VirtualFile getVirtualFile() {
    return myFile.getVirtualFile();
  }

  /** The file's text: its tree's, with the changes not saved yet. */
  public CharSequence getContents() {
    return myFile.getText();
  }
}
