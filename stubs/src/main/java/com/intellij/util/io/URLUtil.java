// Stands in for the host IDE's API: URL helpers.
package com.intellij.util.io;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class URLUtil {
  public static final String FILE_PROTOCOL = "file";
  public static final String SCHEME_SEPARATOR = "://";

  private URLUtil() {
  }

  public static boolean isDataUri(String value) {
    return value.startsWith("data:");
  }

  /** Percent-encodes each segment of a path, keeping the slashes. */
  public static String encodePath(String path) {
    StringBuilder result = new StringBuilder();
    for (String segment : path.split("/", -1)) {
      if (result.length() > 0 || path.startsWith("/")) {
        result.append('/');
      }
      result.append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
    }
    return path.startsWith("/") ? result.substring(1) : result.toString();
  }
}
