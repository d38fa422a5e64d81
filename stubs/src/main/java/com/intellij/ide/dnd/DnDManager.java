// Stands in for the host IDE's API: registers drag sources and drop targets; the host's drag engine is not rebuilt, so registering does nothing.
package com.intellij.ide.dnd;

import javax.swing.JComponent;

public final class DnDManager {
  private static final DnDManager INSTANCE = new DnDManager();

  public static DnDManager getInstance() {
    return INSTANCE;
  }

  public void registerSource(DnDSource source, JComponent component) {
  }

  public void registerTarget(DnDTarget target, JComponent component) {
  }
}
