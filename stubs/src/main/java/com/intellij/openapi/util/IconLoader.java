// Stands in for the host IDE's API: loads an icon image from the plug-in's resources.
package com.intellij.openapi.util;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.net.URL;

public final class IconLoader {
  private IconLoader() {
  }

  public static Icon getIcon(String path, Class<?> aClass) {
    URL url = aClass.getResource(path);
    if (url == null) {
      throw new IllegalStateException("Icon not found: " + path);
    }
    return new ImageIcon(url);
  }
}
