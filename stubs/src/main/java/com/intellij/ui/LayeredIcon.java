// Stands in for the host IDE's API: icons painted one over another.
package com.intellij.ui;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

/**
 * Every layer is painted at the same origin, whereas the IDE's class can shift each layer.
 */
public class LayeredIcon implements Icon {
  private final Icon[] myIcons;

  public LayeredIcon(Icon[] icons) {
    myIcons = icons;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    for (Icon icon : myIcons) {
      icon.paintIcon(c, g, x, y);
    }
  }

  @Override
  public int getIconWidth() {
    int width = 0;
    for (Icon icon : myIcons) {
      width = Math.max(width, icon.getIconWidth());
    }
    return width;
  }

  @Override
  public int getIconHeight() {
    int height = 0;
    for (Icon icon : myIcons) {
      height = Math.max(height, icon.getIconHeight());
    }
    return height;
  }
}
