// Stands in for the host IDE's API: performs actions, telling the action listeners before and after.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.actionSystem.ex.AnActionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ActionManager {
  private static final ActionManager INSTANCE = new ActionManager();
  private final List<AnActionListener> myListeners = new CopyOnWriteArrayList<>();

  public static ActionManager getInstance() {
    return INSTANCE;
  }

  public void addAnActionListener(AnActionListener listener) {
    myListeners.add(listener);
  }

  public void removeAnActionListener(AnActionListener listener) {
    myListeners.remove(listener);
  }

  /** Performs the action as the host does when a user invokes it. */
  public void performAction(AnAction action, AnActionEvent event) {
    for (AnActionListener listener : myListeners) {
      listener.beforeActionPerformed(action, event.getDataContext(), event);
    }
    action.actionPerformed(event);
    for (AnActionListener listener : myListeners) {
      listener.afterActionPerformed(action, event.getDataContext(), event);
    }
  }
}
