// Stands in for the host IDE's API: node_modules helpers.
package com.intellij.lang.javascript.modules;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.ResolveResult;

public final class NodeModuleUtil {
  public static final String NODE_MODULES = "node_modules";

  private NodeModuleUtil() {
  }

  public static VirtualFile findChildNodeModulesDir(VirtualFile dir) {
    VirtualFile child = dir.findChild(NODE_MODULES);
    return child != null && child.isDirectory() ? child : null;
  }

  /** The node_modules folder beside the package.json. */
  public static VirtualFile findNodeModulesByPackageJson(VirtualFile packageJson) {
    VirtualFile dir = packageJson.getParent();
    return dir == null ? null : findChildNodeModulesDir(dir);
  }

  /** The package.json of the package as require() from the folder finds it: in node_modules of the folder or the nearest folder above. */
  public static VirtualFile findPackageJsonInNodeModules(VirtualFile dir, String packageName) {
    for (; dir != null; dir = dir.getParent()) {
      VirtualFile nodeModules = findChildNodeModulesDir(dir);
      VirtualFile packageJson = nodeModules == null ? null : nodeModules.findFileByRelativePath(packageName + "/package.json");
      if (packageJson != null) {
        return packageJson;
      }
    }
    return null;
  }

  /** Whether the name resolved to something Node.js defines globally; the host's resolve of globals is not here. */
  public static boolean isResolvedGloballyForNode(ResolveResult result) {
    return false;
  }
}
