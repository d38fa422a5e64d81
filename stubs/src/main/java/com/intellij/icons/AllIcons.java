// Stands in for the host IDE's API: the platform's icons, here plain Swing ones.
package com.intellij.icons;

import javax.swing.Icon;
import javax.swing.UIManager;

public final class AllIcons {
  private AllIcons() {
  }

  public static final class Actions {
    public static final Icon Refresh = UIManager.getIcon("FileView.directoryIcon");

    private Actions() {
    }
  }
}
