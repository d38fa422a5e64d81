// Stands in for the host IDE's API: the platform's common texts.
package com.intellij;

public final class CommonBundle {
  private CommonBundle() {
  }

  /**
   * Always English here; the platform reads this title from its message bundle.
   */
  public static String getErrorTitle() {
    return "Error";
  }
}
