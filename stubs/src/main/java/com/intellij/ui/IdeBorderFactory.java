// Stands in for the host IDE's API: titled borders.
package com.intellij.ui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public final class IdeBorderFactory {
  private IdeBorderFactory() {
  }

  public static Border createTitledBorder(String title) {
    return BorderFactory.createTitledBorder(title);
  }

  public static Border createTitledBorder(String title, boolean hasIndent) {
    return BorderFactory.createTitledBorder(title);
  }
}
