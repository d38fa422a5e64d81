// Stands in for the host IDE's API: helpers that make Swing components.
package com.intellij.ui;

import javax.swing.JTextField;

public final class GuiUtils {
  private GuiUtils() {
  }

  public static JTextField createUndoableTextField() {
    // A plain field here; IntelliJ adds undo and redo to it.
    return new JTextField();
  }
}
