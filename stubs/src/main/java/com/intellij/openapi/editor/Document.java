// Stands in for the host IDE's API: the document of a file (see FileDocumentManager).
package com.intellij.openapi.editor;

import com.intellij.openapi.vfs.VirtualFile;

public final class Document {
  private final VirtualFile myFile;

  public Document(VirtualFile file) {
    myFile = file;
  }

  public VirtualFile getFile() {
    return myFile;
  }
}
