// Stands in for the host IDE's API: how the IDE was started.
package com.intellij.idea;

public final class AppMode {
  private AppMode() {
  }

  /**
   * Fixed false in this stub; the platform answers from how the IDE started.
   */
  public static boolean isRunningFromDevBuild() {
    return false;
  }
}
