// Stands in for the host IDE's API: opens a link in the browser; printed here.
package com.intellij.ide;

public final class BrowserUtil {
  private BrowserUtil() {
  }

  /** Whether the system's open command passes arguments on to the program it opens (macOS 10.6 and later). */
  public static boolean isOpenCommandSupportArgs() {
    return com.intellij.openapi.util.SystemInfo.isMac;
  }

  public static void browse(String url) {
    System.out.println("Open in the browser: " + url);
  }
}
