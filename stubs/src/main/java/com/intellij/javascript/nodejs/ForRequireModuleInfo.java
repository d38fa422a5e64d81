// Stands in for the host IDE's API: how a file can be required: the module's root folder, the file, the module's package.json, and how the module is found.
package com.intellij.javascript.nodejs;

import com.intellij.openapi.vfs.VirtualFile;

public class ForRequireModuleInfo {
  private final VirtualFile myModuleSourceRoot;
  private final VirtualFile myModuleFile;
  private final VirtualFile myMainFile;
  private final ModuleType myType;

  public ForRequireModuleInfo(VirtualFile moduleSourceRoot, VirtualFile moduleFile, VirtualFile mainFile, ModuleType type) {
    myModuleSourceRoot = moduleSourceRoot;
    myModuleFile = moduleFile;
    myMainFile = mainFile;
    myType = type;
  }

  public VirtualFile getModuleSourceRoot() {
    return myModuleSourceRoot;
  }

  public VirtualFile getModuleFile() {
    return myModuleFile;
  }

  public VirtualFile getMainFile() {
    return myMainFile;
  }

  public ModuleType getType() {
    return myType;
  }

  /** Whether the file is what require() of the module's root folder gives. */
  public boolean isMainFile() {
    ResolvedModuleInfo root = NodeModuleSearchUtil.resolveModuleByExactPath(myModuleSourceRoot, ".");
    return root != null && root.getModuleMainFile().equals(myModuleFile);
  }
}
