// Stands in for the host IDE's API: borders, here plain Swing titled borders.
package com.intellij.ui;

import javax.swing.BorderFactory;
import javax.swing.border.TitledBorder;

public final class IdeBorderFactory {
  private IdeBorderFactory() {
  }

  public static TitledBorder createTitledBorder(String title) {
    return BorderFactory.createTitledBorder(title);
  }

  /**
   * hasIndent is ignored here; IntelliJ indents the titled content.
   */
  public static TitledBorder createTitledBorder(String title, boolean hasIndent) {
    return BorderFactory.createTitledBorder(title);
  }
}
