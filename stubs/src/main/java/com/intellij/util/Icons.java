// Stands in for the host IDE's API: common icons, blank here.
package com.intellij.util;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.image.BufferedImage;

public final class Icons {
  public static final Icon XML_TAG_ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

  private Icons() {
  }
}
