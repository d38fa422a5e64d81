// Stands in for the host IDE's API: a color for the light and the dark theme.
package com.intellij.ui;

import java.awt.Color;

public class JBColor extends Color {
  public static final JBColor RED = new JBColor(Color.RED, Color.RED);

  public JBColor(Color regular, Color dark) {
    // Always the regular color; IntelliJ uses the dark one under a dark theme.
    super(regular.getRGB());
  }
}
