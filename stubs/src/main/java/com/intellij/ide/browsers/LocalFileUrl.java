// Stands in for the host IDE's API: the address of a file on this machine.
package com.intellij.ide.browsers;

public class LocalFileUrl implements Url {
  private final String myPath;

  public LocalFileUrl(String path) {
    myPath = path;
  }

  @Override
  public String getPath() {
    return myPath;
  }

  @Override
  public String toExternalForm() {
    return myPath;
  }
}
