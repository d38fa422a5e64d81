// Stands in for the host IDE's API: file path helpers.
package com.intellij.openapi.util.io;

public final class FileUtilRt {
  private FileUtilRt() {
  }

  public static String toSystemIndependentName(String path) {
    return FileUtil.toSystemIndependentName(path);
  }
}
