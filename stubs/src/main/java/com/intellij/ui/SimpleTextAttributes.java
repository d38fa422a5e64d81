// Stands in for the host IDE's API: how a piece of text is drawn; here only its colour.
package com.intellij.ui;

import java.awt.Color;

public final class SimpleTextAttributes {
  public static final SimpleTextAttributes ERROR_ATTRIBUTES = new SimpleTextAttributes(Color.RED);

  private final Color myFgColor;

  private SimpleTextAttributes(Color fgColor) {
    myFgColor = fgColor;
  }

  public Color getFgColor() {
    return myFgColor;
  }
}
