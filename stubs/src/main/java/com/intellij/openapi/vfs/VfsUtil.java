// Stands in for the host IDE's API: finds virtual files by URL or path.
package com.intellij.openapi.vfs;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;

public class VfsUtil extends VfsUtilCore {
  public static VirtualFile findFileByURL(URL url) {
    if (url == null || !"file".equals(url.getProtocol())) {
      return null;
    }
    try {
      return LocalFileSystem.getInstance().findFileByNioFile(Path.of(url.toURI()));
    }
    catch (URISyntaxException e) {
      return null;
    }
  }

  public static VirtualFile findRelativeFile(String path, VirtualFile base) {
    return base == null ? LocalFileSystem.getInstance().findFileByPath(path) : base.findFileByRelativePath(path);
  }

  public static VirtualFile findFileByIoFile(java.io.File file, boolean refreshIfNeeded) {
    return LocalFileSystem.getInstance().findFileByIoFile(file);
  }
}
