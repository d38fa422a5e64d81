// Stands in for the host IDE's API: the platform's icons, blank placeholders here.
package com.intellij.icons;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.image.BufferedImage;

/**
 * Every icon here is its own blank, fully transparent 16 by 16 image, where the platform's
 * AllIcons gives the real pictures.
 */
public final class AllIcons {
  private AllIcons() {
  }

  private static Icon blank() {
    return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
  }

  public static final class Actions {
    public static final Icon Refresh = blank();
    public static final Icon EditSource = blank();

    private Actions() {
    }
  }

  public static final class General {
    public static final Icon WarningDecorator = blank();

    private General() {
    }
  }

  public static final class Nodes {
    public static final Icon Folder = blank();
    public static final Icon WebFolder = blank();

    private Nodes() {
    }
  }

  public static final class Javaee {
    public static final Icon UpdateRunningApplication = blank();
  }

  public static final class RunConfigurations {
    public static final class TestState {
      public static final Icon Run = blank();
    }
  }
}
