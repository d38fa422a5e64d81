package com.jetbrains.nodejs.codeInsight.require;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds the module to "dependencies" of the package.json (made when there is none).
 */
public class RecordModuleIntoDepPackageJsonQuickFix extends RecordModuleIntoPackageJsonQuickFix {
  /**
   * The false flag selects the "dependencies" section. A null package.json file makes the fix
   * create one in moduleRoot.
   */
  public RecordModuleIntoDepPackageJsonQuickFix(@NotNull VirtualFile moduleRoot, String moduleName, @Nullable VirtualFile packageJsonFile) {
    super(moduleRoot, moduleName, packageJsonFile, false);
  }
}
