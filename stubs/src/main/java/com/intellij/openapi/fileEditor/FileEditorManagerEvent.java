// Stands in for the host IDE's API: the editor selection moved from one file to another.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

public class FileEditorManagerEvent {
  private final VirtualFile myNewFile;

  /**
   * Only the new file is kept, unlike the platform's event.
   */
  public FileEditorManagerEvent(FileEditorManager manager, VirtualFile oldFile, VirtualFile newFile) {
    myNewFile = newFile;
  }

  public VirtualFile getNewFile() {
    return myNewFile;
  }
}
