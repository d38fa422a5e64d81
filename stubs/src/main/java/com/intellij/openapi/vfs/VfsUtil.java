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

  public static VirtualFile findRelativeFile(VirtualFile base, String... path) {
    VirtualFile file = base;
    for (int i = 0; i < path.length && file != null; i++) {
      file = file.findFileByRelativePath(path[i]);
    }
    return file;
  }

  /** The nearest folder (or file) both lie in. */
  public static VirtualFile getCommonAncestor(VirtualFile file1, VirtualFile file2) {
    VirtualFile ancestor = file1;
    while (ancestor != null && !isAncestor(ancestor, file2, false)) {
      ancestor = ancestor.getParent();
    }
    return ancestor;
  }

  public static VirtualFile findFileByIoFile(java.io.File file, boolean refreshIfNeeded) {
    return LocalFileSystem.getInstance().findFileByIoFile(file);
  }
}
