// Stands in for the host IDE's API: finds a resource that a plug-in ships, as a file.
package com.intellij.lang.javascript.psi.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;

public final class JSPluginPathManager {
  private JSPluginPathManager() {
  }

  /** The plug-in's resources are on its class path; the plug-in folder name is not needed here. */
  public static Path getPluginResource(Class<?> aClass, String relativePath, String pluginDirName) throws IOException {
    URL url = aClass.getResource("/" + relativePath);
    if (url == null || !"file".equals(url.getProtocol())) {
      throw new IOException("Plugin resource is not found: " + relativePath);
    }
    try {
      return Path.of(url.toURI());
    }
    catch (URISyntaxException e) {
      throw new IOException(e);
    }
  }
}
