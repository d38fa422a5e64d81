// Stands in for the host IDE's API: virtual file URLs.
package com.intellij.openapi.vfs;

import com.intellij.util.io.URLUtil;

public final class VirtualFileManager {
  private VirtualFileManager() {
  }

  public static String constructUrl(String protocol, String path) {
    return protocol + URLUtil.SCHEME_SEPARATOR + path;
  }

  public static VirtualFileManager getInstance() {
    return new VirtualFileManager();
  }

  public VirtualFile findFileByUrl(String url) {
    return url.startsWith("file://") ? LocalFileSystem.getInstance().findFileByPath(url.substring("file://".length())) : null;
  }
}
