// Stands in for the host IDE's API: the shortcuts of the active keymap; the plug-in's descriptor gives its actions none.
package com.intellij.openapi.keymap;

import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.ShortcutSet;

public final class KeymapUtil {
  private KeymapUtil() {
  }

  public static ShortcutSet getActiveKeymapShortcuts(String actionId) {
    return new CustomShortcutSet();
  }
}
