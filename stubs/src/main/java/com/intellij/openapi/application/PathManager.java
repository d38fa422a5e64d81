// Stands in for the host IDE's API: the host's folders; the system (cache) folder is -Dhost.system.path, else host-system in the temp
// folder; the config (settings) folder is -Dhost.config.path, else host-config in the temp folder; the bundled plug-ins are
// under -Dhost.plugins.path.
package com.intellij.openapi.application;

import java.io.File;

public final class PathManager {
  private PathManager() {
  }

  /** The plug-ins that come with the host: -Dhost.plugins.path, else host-plugins in the temp folder. */
  public static String getPreInstalledPluginsPath() {
    String path = System.getProperty("host.plugins.path");
    return path != null ? path : new File(System.getProperty("java.io.tmpdir"), "host-plugins").getPath();
  }

  public static String getSystemPath() {
    String path = System.getProperty("host.system.path");
    return path != null ? path : new File(System.getProperty("java.io.tmpdir"), "host-system").getPath();
  }

  public static String getConfigPath() {
    String path = System.getProperty("host.config.path");
    return path != null ? path : new File(System.getProperty("java.io.tmpdir"), "host-config").getPath();
  }

  public static String getTempPath() {
    return System.getProperty("java.io.tmpdir");
  }
}
