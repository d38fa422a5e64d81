// Stands in for the host IDE's API: finds a file the plug-in ships, here a resource on the plug-in's class path.
package com.intellij.lang.javascript.psi.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;

public final class JSPluginPathManager {
  private JSPluginPathManager() {
  }

  public static Path getPluginResource(Class<?> aClass, String resourcePath, String pluginDirName) throws IOException {
    URL url = aClass.getResource("/" + resourcePath);
    if (url == null) {
      throw new IOException("The plug-in ships no " + resourcePath);
    }
    try {
      return Path.of(url.toURI());
    }
    catch (URISyntaxException e) {
      throw new IOException(e);
    }
  }
}
