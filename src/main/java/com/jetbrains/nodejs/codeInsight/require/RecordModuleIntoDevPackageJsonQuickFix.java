package com.jetbrains.nodejs.codeInsight.require;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds the module to "devDependencies" of the package.json (made when there is none).
 */
public class RecordModuleIntoDevPackageJsonQuickFix extends RecordModuleIntoPackageJsonQuickFix {
  /**
   * The true flag selects the "devDependencies" section. A null package.json file makes the fix
   * create one in moduleRoot.
   */
  public RecordModuleIntoDevPackageJsonQuickFix(@NotNull VirtualFile moduleRoot, String moduleName, @Nullable VirtualFile packageJsonFile) {
    super(moduleRoot, moduleName, packageJsonFile, true);
  }
}
