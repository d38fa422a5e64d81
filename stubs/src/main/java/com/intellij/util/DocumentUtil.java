// Stands in for the host IDE's API: document helpers; there is no undo here.
package com.intellij.util;

public final class DocumentUtil {
  private DocumentUtil() {
  }

  /**
   * Runs the action directly, with no write action or undo transparency, unlike the platform.
   */
  public static void writeInRunUndoTransparentAction(Runnable runnable) {
    runnable.run();
  }
}
