// Stands in for the host IDE's API: the content of a file changed.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileContentChangeEvent extends VFileEvent {
  private final VirtualFile myFile;

  public VFileContentChangeEvent(VirtualFile file) {
    myFile = file;
  }

  @Override
  public VirtualFile getFile() {
    return myFile;
  }
}
