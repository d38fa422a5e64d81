// Stands in for the host IDE's API: the texts of the platform's actions (an underscore marks the mnemonic).
package com.intellij.idea;

import java.util.Map;

public final class ActionsBundle {
  private static final Map<String, String[]> TEXTS = Map.of("EditSource", new String[]{"_Edit Source", "Open an editor for the selected item"});

  private ActionsBundle() {
  }

  public static String actionText(String actionId) {
    return TEXTS.containsKey(actionId) ? TEXTS.get(actionId)[0] : actionId;
  }

  public static String actionDescription(String actionId) {
    return TEXTS.containsKey(actionId) ? TEXTS.get(actionId)[1] : "";
  }
}
