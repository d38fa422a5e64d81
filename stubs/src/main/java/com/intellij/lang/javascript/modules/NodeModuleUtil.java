// Stands in for the host IDE's API: node_modules helpers.
package com.intellij.lang.javascript.modules;

import com.intellij.openapi.vfs.VirtualFile;

public final class NodeModuleUtil {
  public static final String NODE_MODULES = "node_modules";

  private NodeModuleUtil() {
  }

  public static VirtualFile findChildNodeModulesDir(VirtualFile dir) {
    VirtualFile child = dir.findChild(NODE_MODULES);
    return child != null && child.isDirectory() ? child : null;
  }
}
