// Stands in for the host IDE's API: virtual file URLs.
package com.intellij.openapi.vfs;

import com.intellij.util.io.URLUtil;

public final class VirtualFileManager {
  public static final com.intellij.util.messages.Topic<com.intellij.openapi.vfs.newvfs.BulkFileListener> VFS_CHANGES =
    new com.intellij.util.messages.Topic<>("NewVirtualFileSystem changes", com.intellij.openapi.vfs.newvfs.BulkFileListener.class);

  private VirtualFileManager() {
  }

  public static String constructUrl(String protocol, String path) {
    return protocol + URLUtil.SCHEME_SEPARATOR + path;
  }
}
