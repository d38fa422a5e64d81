// Stands in for the host IDE's API: the theme's named colors.
package com.intellij.util.ui;

import java.awt.Color;

public final class NamedColorUtil {
  private NamedColorUtil() {
  }

  public static Color getInactiveTextColor() {
    // A fixed gray; the host's color follows the theme.
    return Color.GRAY;
  }
}
