// Stands in for the host IDE's API: finds node modules by name in the node_modules folders of a file's folder and those above it.
package com.intellij.javascript.nodejs;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

public final class NodeModuleSearchUtil {
  private NodeModuleSearchUtil() {
  }

  /** Adds the modules named so, nearest first. */
  public static void findModulesWithName(List<CompletionModuleInfo> result, String name, VirtualFile requester, NodeSettings settings,
                                         boolean includeGlobal) {
    for (VirtualFile folder = requester; folder != null; folder = folder.getParent()) {
      VirtualFile module = folder.findFileByRelativePath("node_modules/" + name);
      if (module != null && module.isDirectory()) {
        result.add(new CompletionModuleInfo(name, module));
      }
    }
  }
}
