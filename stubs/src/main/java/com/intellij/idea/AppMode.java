// Stands in for the host IDE's API: how the host was started; never from a development build here.
package com.intellij.idea;

public final class AppMode {
  private AppMode() {
  }

  public static boolean isRunningFromDevBuild() {
    return false;
  }
}
