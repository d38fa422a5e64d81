// Stands in for the host IDE's API: facts about the operating system.
package com.intellij.openapi.util;

public final class SystemInfo {
  public static final boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
  public static final boolean isMac = System.getProperty("os.name").toLowerCase().startsWith("mac");
  public static final boolean isFileSystemCaseSensitive = !System.getProperty("os.name").toLowerCase().matches("(windows|mac).*");
  public static final boolean isLinux = System.getProperty("os.name").toLowerCase().startsWith("linux");

  private SystemInfo() {
  }
}
