// Stands in for the host IDE's API: how a module is found: a core module, a package in node_modules, or a path.
package com.intellij.javascript.nodejs;

public enum ModuleType {
  CORE_MODULE, NODE_MODULES_DIR, EXACT_PATH
}
