// Stands in for the host IDE's API: UI helpers.
package com.intellij.util.ui;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import java.awt.Color;

public final class UIUtil {
  private UIUtil() {
  }

  /** The style sheet rules of an HTML page in the font and colors. */
  public static String getCssFontDeclaration(java.awt.Font font, java.awt.Color foreground, java.awt.Color linkForeground, String liImg) {
    return "<style> body, div, td, p { font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; color: #"
           + com.intellij.ui.ColorUtil.toHex(foreground) + "; } a { color: #" + com.intellij.ui.ColorUtil.toHex(linkForeground) + "; }"
           + (liImg == null ? "" : " ul { list-style-image: url('" + liImg + "'); }") + " </style>";
  }

  public static Icon getBalloonWarningIcon() {
    return UIManager.getIcon("OptionPane.warningIcon");
  }

  public static java.awt.Color getInactiveTextColor() {
    return NamedColorUtil.getInactiveTextColor();
  }

  public static String removeMnemonic(String text) {
    // Every ampersand is dropped, so "A&&B" gives "AB", unlike the IDE's helper, which turns a
    // doubled ampersand into one and also strips underscore mnemonics.
    return text.replace("&", "");
  }

  public static void invokeLaterIfNeeded(Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
    }
    else {
      SwingUtilities.invokeLater(runnable);
    }
  }

  public static void setEnabled(java.awt.Component component, boolean enabled, boolean recursively) {
    component.setEnabled(enabled);
    if (recursively && component instanceof java.awt.Container container) {
      for (java.awt.Component child : container.getComponents()) {
        setEnabled(child, enabled, true);
      }
    }
  }

  public static Color getListBackground() {
    return UIManager.getColor("List.background");
  }

  public static Color getListForeground() {
    return UIManager.getColor("List.foreground");
  }

  public static Color getListSelectionBackground() {
    return UIManager.getColor("List.selectionBackground");
  }

  public static Color getListSelectionForeground() {
    return UIManager.getColor("List.selectionForeground");
  }
}
