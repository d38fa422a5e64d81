// Stands in for the host IDE's API: opens an address in the browser; no browser is started here, the address is printed.
package com.intellij.ide;

public final class BrowserUtil {
  private BrowserUtil() {
  }

  public static void browse(String url) {
    System.out.println("Open in browser: " + url);
  }
}
