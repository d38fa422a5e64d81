// Stands in for the host IDE's API: facts about the machine.
package com.intellij.openapi.util;

public final class SystemInfoRt {
  public static final boolean isFileSystemCaseSensitive = !System.getProperty("os.name").toLowerCase().startsWith("windows") &&
                                                          !System.getProperty("os.name").toLowerCase().startsWith("mac");

  private SystemInfoRt() {
  }
}
