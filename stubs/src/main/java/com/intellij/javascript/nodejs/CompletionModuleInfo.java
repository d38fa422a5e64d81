// Stands in for the host IDE's API: a module found for completion: its name, kind and folder.
package com.intellij.javascript.nodejs;

import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

public class CompletionModuleInfo {
  private final String myName;
  private final ModuleType myType;
  private final VirtualFile myVirtualFile;

  public CompletionModuleInfo(String name, VirtualFile virtualFile) {
    this(name, ModuleType.NODE_MODULES_DIR, virtualFile);
  }

  public CompletionModuleInfo(String name, ModuleType type, VirtualFile virtualFile) {
    myName = name;
    myType = type;
    myVirtualFile = virtualFile;
  }

  public String getName() {
    return myName;
  }

  public ModuleType getType() {
    return myType;
  }

  public VirtualFile getVirtualFile() {
    return myVirtualFile;
  }

  /** The module's folder as seen from the requiring file's folder, e.g. node_modules/x or ../node_modules/x; null when it has none. */
  public String getPresentablePath(VirtualFile requester) {
    if (myVirtualFile == null || requester == null) {
      return null;
    }
    StringBuilder up = new StringBuilder();
    for (VirtualFile dir = requester.getParent(); dir != null; dir = dir.getParent(), up.append("../")) {
      String path = VfsUtilCore.getRelativePath(myVirtualFile, dir, '/');
      if (path != null) {
        return up + path;
      }
    }
    return null;
  }
}
