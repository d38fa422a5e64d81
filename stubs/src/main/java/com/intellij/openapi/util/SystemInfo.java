// Stands in for the host IDE's API: facts about the operating system that the host runs on: this machine's, or the one named by -Dhost.os.name (HOST_OS_NAME).
package com.intellij.openapi.util;

public final class SystemInfo {
  private static final String OS_NAME =
    System.getProperty("host.os.name", System.getenv().getOrDefault("HOST_OS_NAME", System.getProperty("os.name"))).toLowerCase();

  public static final boolean isWindows = OS_NAME.startsWith("windows");
  public static final boolean isMac = OS_NAME.startsWith("mac");
  public static final boolean isLinux = OS_NAME.startsWith("linux");
  public static final boolean isFileSystemCaseSensitive = !isWindows && !isMac;

  private SystemInfo() {
  }
}
