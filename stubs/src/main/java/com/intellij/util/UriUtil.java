// Stands in for the host IDE's API: URI helpers.
package com.intellij.util;

public final class UriUtil {
  private UriUtil() {
  }

  public static String trimTrailingSlashes(String path) {
    String result = path;
    while (result.endsWith("/")) {
      result = result.substring(0, result.length() - 1);
    }
    return result;
  }
}
