// Stands in for the host IDE's API: finds an executable on PATH.
package com.intellij.execution.configurations;

import java.io.File;

public final class PathEnvironmentVariableUtil {
  private PathEnvironmentVariableUtil() {
  }

  public static File findInPath(String fileBaseName) {
    String path = System.getenv("PATH");
    if (path == null) {
      return null;
    }
    for (String dir : path.split(File.pathSeparator)) {
      File file = new File(dir, fileBaseName);
      if (file.isFile() && file.canExecute()) {
        return file;
      }
    }
    return null;
  }
}
