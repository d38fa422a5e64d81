// Stands in for the host IDE's API: the IDE's system folder, read from the idea.system.path setting.
package com.intellij.openapi.application;

import java.nio.file.Path;

public final class PathManager {
  private PathManager() {
  }

  public static String getSystemPath() {
    String path = System.getProperty("idea.system.path", System.getenv("IDEA_SYSTEM_PATH"));
    if (path == null || path.isEmpty()) {
      path = Path.of(System.getProperty("user.home"), ".nodejs-plugin-host", "system").toString();
    }
    return path;
  }
}
