// Stands in for the host IDE's API: the path of a file under version control, which may not exist.
package com.intellij.openapi.vcs;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

public final class FilePath {
  private final String myPath;

  public FilePath(String path) {
    myPath = path;
  }

  public String getPath() {
    return myPath;
  }

  public VirtualFile getVirtualFile() {
    return LocalFileSystem.getInstance().findFileByPath(myPath);
  }
}
