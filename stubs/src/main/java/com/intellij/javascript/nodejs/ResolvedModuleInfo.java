// Stands in for the host IDE's API: a module that a require() name resolved to: its main file and how it was found.
package com.intellij.javascript.nodejs;

import com.intellij.openapi.vfs.VirtualFile;

public class ResolvedModuleInfo {
  private final VirtualFile myModuleMainFile;
  private final ModuleType myType;

  public ResolvedModuleInfo(VirtualFile moduleMainFile, ModuleType type) {
    myModuleMainFile = moduleMainFile;
    myType = type;
  }

  public VirtualFile getModuleMainFile() {
    return myModuleMainFile;
  }

  public ModuleType getType() {
    return myType;
  }
}
