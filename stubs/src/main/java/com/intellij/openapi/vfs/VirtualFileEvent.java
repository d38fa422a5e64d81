// Stands in for the host IDE's API: a change of a file: who made it, and whether it came from saving a document or from a refresh.
package com.intellij.openapi.vfs;

public class VirtualFileEvent {
  private final VirtualFile myFile;
  private final VirtualFile myParent;
  private final boolean myFromSave;
  private final boolean myFromRefresh;

  /**
   * The requestor is dropped here; the platform's event keeps it and returns it from getRequestor.
   */
  public VirtualFileEvent(Object requestor, VirtualFile file, VirtualFile parent, boolean fromSave, boolean fromRefresh) {
    myFile = file;
    myParent = parent;
    myFromSave = fromSave;
    myFromRefresh = fromRefresh;
  }

  public VirtualFile getFile() {
    return myFile;
  }

  public VirtualFile getParent() {
    return myParent;
  }

  public String getFileName() {
    return myFile.getName();
  }

  public boolean isFromSave() {
    return myFromSave;
  }

  public boolean isFromRefresh() {
    return myFromRefresh;
  }
}
