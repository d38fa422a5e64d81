// Stands in for the host IDE's API: file helpers over java.io.
package com.intellij.openapi.util.io;

import java.io.File;

public final class FileUtilRt {
  private FileUtilRt() {
  }

  public static String getNameWithoutExtension(String name) {
    return FileUtil.getNameWithoutExtension(name);
  }

  public static String toSystemIndependentName(String path) {
    return FileUtil.toSystemIndependentName(path);
  }

  public static boolean createDirectory(File dir) {
    return FileUtil.createDirectory(dir);
  }

  public static String getExtension(String name) {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1);
  }
}
