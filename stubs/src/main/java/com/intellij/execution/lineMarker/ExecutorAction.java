// Stands in for the host IDE's API: the actions that run an element with each executor (none are installed here).
package com.intellij.execution.lineMarker;

import com.intellij.openapi.actionSystem.AnAction;

import java.util.List;

public final class ExecutorAction {
  private ExecutorAction() {
  }

  public static List<AnAction> getActionList() {
    return List.of();
  }
}
