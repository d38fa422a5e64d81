// Stands in for the host IDE's API: finds the helper files that JavaScript runs load; here they ship in the plug-in's js folder.
package com.intellij.javascript;

import com.intellij.lang.javascript.psi.util.JSPluginPathManager;

import java.io.IOException;

public final class JSUltimateHelperFilesLocator {
  private JSUltimateHelperFilesLocator() {
  }

  public static String resolvePathForExecution(String relativePath) {
    try {
      return JSPluginPathManager.getPluginResource(JSUltimateHelperFilesLocator.class, "js/" + relativePath, "").toString();
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
