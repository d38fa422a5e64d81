// Stands in for the host IDE's API: the local path of a script; every script here is a local file.
package com.intellij.execution.util;

public final class ScriptFileUtil {
  private ScriptFileUtil() {
  }

  public static String getLocalFilePath(String path) {
    return path;
  }
}
