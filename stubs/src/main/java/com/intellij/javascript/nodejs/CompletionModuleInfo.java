// Stands in for the host IDE's API: a node module found for completion, by its name and folder.
package com.intellij.javascript.nodejs;

import com.intellij.openapi.vfs.VirtualFile;

public class CompletionModuleInfo {
  private final String myName;
  private final VirtualFile myVirtualFile;

  public CompletionModuleInfo(String name, VirtualFile virtualFile) {
    myName = name;
    myVirtualFile = virtualFile;
  }

  public String getName() {
    return myName;
  }

  public VirtualFile getVirtualFile() {
    return myVirtualFile;
  }
}
