// Stands in for the host IDE's API: how a fragment of a colored component's text is drawn (the stand-in draws all fragments alike); only the error colour is told.
package com.intellij.ui;

import java.awt.Color;

public final class SimpleTextAttributes {
  public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(null);
  public static final SimpleTextAttributes GRAYED_ATTRIBUTES = new SimpleTextAttributes(null);
  public static final SimpleTextAttributes GRAY_ATTRIBUTES = new SimpleTextAttributes(null);
  public static final SimpleTextAttributes ERROR_ATTRIBUTES = new SimpleTextAttributes(Color.RED);

  private final Color myFgColor;

  private SimpleTextAttributes(Color fgColor) {
    myFgColor = fgColor;
  }

  public Color getFgColor() {
    return myFgColor;
  }

  /** The stand-in draws no background of its own. */
  public Color getBgColor() {
    return null;
  }
}
