// Stands in for the host IDE's API: virtual file URLs.
package com.intellij.openapi.vfs;

import com.intellij.util.io.URLUtil;

public final class VirtualFileManager {
  private VirtualFileManager() {
  }

  /** The path of a virtual file URL: what follows its "protocol://". */
  public static String extractPath(String url) {
    int separator = url.indexOf(URLUtil.SCHEME_SEPARATOR);
    return separator < 0 ? url : url.substring(separator + URLUtil.SCHEME_SEPARATOR.length());
  }

  public static String constructUrl(String protocol, String path) {
    return protocol + URLUtil.SCHEME_SEPARATOR + path;
  }
}
