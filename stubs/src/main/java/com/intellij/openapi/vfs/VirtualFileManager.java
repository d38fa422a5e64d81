// Stands in for the host IDE's API: virtual file URLs.
package com.intellij.openapi.vfs;

import com.intellij.util.io.URLUtil;

public final class VirtualFileManager {
  public static final com.intellij.util.messages.Topic<com.intellij.openapi.vfs.newvfs.BulkFileListener> VFS_CHANGES =
    new com.intellij.util.messages.Topic<>("NewVirtualFileSystem changes", com.intellij.openapi.vfs.newvfs.BulkFileListener.class);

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

  public static VirtualFileManager getInstance() {
    return new VirtualFileManager();
  }

  public VirtualFile findFileByUrl(String url) {
    return url.startsWith("file://") ? LocalFileSystem.getInstance().findFileByPath(url.substring("file://".length())) : null;
  }
}
