// Stands in for the host IDE's API: shows paths in fields shortened; here they are shown whole.
package com.intellij.webcore.ui;

import javax.swing.JTextField;

public final class PathShortener {
  private PathShortener() {
  }

  public static void enablePathShortening(JTextField textField, JTextField baseDirField) {
  }

  public static String getAbsolutePath(JTextField textField) {
    return textField.getText();
  }
}
