// Stands in for the host IDE's API: registers drag sources and drop targets; the host's drag engine is not rebuilt, so they are only kept.
package com.intellij.ide.dnd;

import javax.swing.JComponent;
import java.util.Map;
import java.util.WeakHashMap;

public final class DnDManager {
  private static final DnDManager INSTANCE = new DnDManager();
  private final Map<JComponent, Object> myRegistrations = new WeakHashMap<>();

  public static DnDManager getInstance() {
    return INSTANCE;
  }

  public synchronized void registerSource(DnDSource source, JComponent component) {
    myRegistrations.put(component, source);
  }

  public synchronized void registerTarget(DnDTarget target, JComponent component) {
    myRegistrations.put(component, target);
  }
}
