// Stands in for the host IDE's API: one entry of a tar archive.
package com.intellij.util.io.tar;

public class TarEntry {
  private final String myName;
  private final boolean myDirectory;
  final long mySize;

  TarEntry(String name, boolean directory, long size) {
    myName = name;
    myDirectory = directory;
    mySize = size;
  }

  public String getName() {
    return myName;
  }

  public boolean isDirectory() {
    return myDirectory;
  }
}
