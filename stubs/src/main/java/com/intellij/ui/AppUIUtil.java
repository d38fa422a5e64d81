// Stands in for the host IDE's API: UI helpers.
package com.intellij.ui;

import javax.swing.SwingUtilities;

public final class AppUIUtil {
  private AppUIUtil() {
  }

  /** Runs at once on the event thread, else later there. */
  public static void invokeOnEdt(Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
    }
    else {
      SwingUtilities.invokeLater(runnable);
    }
  }
}
