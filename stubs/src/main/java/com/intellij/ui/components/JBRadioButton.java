// Stands in for the host IDE's API: a radio button.
package com.intellij.ui.components;

import javax.swing.JRadioButton;

public class JBRadioButton extends JRadioButton {
  public JBRadioButton(String text) {
    super(text);
  }
}
