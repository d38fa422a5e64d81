// Stands in for the host IDE's API: the roots of the file systems; here files are found by path (LocalFileSystem), and no root by name.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

public final class ManagingFS {
  private static final ManagingFS INSTANCE = new ManagingFS();

  public static ManagingFS getInstance() {
    return INSTANCE;
  }

  public VirtualFile findRoot(String path, LocalFileSystem fileSystem) {
    // Always null here; the platform returns the file system's root.
    return null;
  }
}
