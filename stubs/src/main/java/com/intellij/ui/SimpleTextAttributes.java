// Stands in for the host IDE's API: how a piece of text in a tree or list is drawn.
package com.intellij.ui;

import java.awt.Color;

public final class SimpleTextAttributes {
  public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(null);

  private final Color myBgColor;

  public SimpleTextAttributes(Color bgColor) {
    myBgColor = bgColor;
  }

  public Color getBgColor() {
    return myBgColor;
  }
}
