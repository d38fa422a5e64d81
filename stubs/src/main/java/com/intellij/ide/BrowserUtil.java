// Stands in for the host IDE's API: opens a link in the browser; printed here.
package com.intellij.ide;

public final class BrowserUtil {
  private BrowserUtil() {
  }

  public static void browse(String url) {
    System.out.println("Open in the browser: " + url);
  }
}
