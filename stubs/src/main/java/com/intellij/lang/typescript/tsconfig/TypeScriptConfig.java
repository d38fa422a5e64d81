// Stands in for the host IDE's API: a parsed tsconfig.json.
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.config.JSModuleTarget;
import com.intellij.openapi.vfs.VirtualFile;

public interface TypeScriptConfig {
  VirtualFile getConfigFile();

  JSModuleTarget getModule();
}
