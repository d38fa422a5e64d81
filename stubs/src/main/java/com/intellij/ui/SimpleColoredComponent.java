// Stands in for the host IDE's API: a label built of appended text fragments; the stand-in draws them as one text in the label's color.
package com.intellij.ui;

import javax.swing.JLabel;

public class SimpleColoredComponent extends JLabel {
  public void clear() {
    setText("");
  }

  public void append(String fragment) {
    append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }

  public void append(String fragment, SimpleTextAttributes attributes) {
    setText(getText() + fragment);
  }
}
