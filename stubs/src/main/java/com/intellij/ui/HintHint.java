// Stands in for the host IDE's API: where and how a hint shows: the look and feel's label font and colors.
package com.intellij.ui;

import javax.swing.UIManager;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;

public class HintHint {
  public HintHint() {
  }

  public HintHint(Component component, Point point) {
  }

  public Font getTextFont() {
    Font font = UIManager.getFont("Label.font");
    return font != null ? font : new Font(Font.DIALOG, Font.PLAIN, 12);
  }

  public Color getTextForeground() {
    Color color = UIManager.getColor("Label.foreground");
    return color != null ? color : Color.BLACK;
  }

  public Color getLinkForeground() {
    return new Color(0x589df6);
  }

  public String getUlImg() {
    return null;
  }
}
