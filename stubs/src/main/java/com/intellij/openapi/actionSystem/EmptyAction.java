// Stands in for the host IDE's API: puts a registered action on a component; the stand-in has no keyboard, so the shortcuts bind nothing.
package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;

public final class EmptyAction {
  private EmptyAction() {
  }

  public static AnAction registerWithShortcutSet(String id, ShortcutSet shortcutSet, JComponent component) {
    return ActionManager.getInstance().getAction(id);
  }
}
