// Stands in for the host IDE's API: a set of shortcuts given by its maker.
package com.intellij.openapi.actionSystem;

public class CustomShortcutSet implements ShortcutSet {
  private final Shortcut[] myShortcuts;

  public CustomShortcutSet(Shortcut... shortcuts) {
    myShortcuts = shortcuts.clone();
  }

  @Override
  public Shortcut[] getShortcuts() {
    return myShortcuts.clone();
  }
}
