// Stands in for the host IDE's API: a group of actions, as a toolbar shows them.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

public class DefaultActionGroup {
  private final List<AnAction> myActions = new ArrayList<>();

  public void add(AnAction action) {
    myActions.add(action);
  }

  /** Puts the action before or after the action with the id the constraints name; at the end when there is none. */
  public void addAction(AnAction action, Constraints constraints) {
    // Constraints are ignored here: the action always goes last.
    myActions.add(action);
  }

  public List<AnAction> getChildActionsOrStubs() {
    return myActions;
  }
}
