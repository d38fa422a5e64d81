// Stands in for the host IDE's API: the registered actions by id, and the listeners told of each action that is performed.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.actions.SaveAllAction;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ex.AnActionListener;
import com.intellij.openapi.util.Disposer;
import host.PluginDescriptor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActionManager {
  private static final ActionManager ourInstance = new ActionManager();

  private final Map<String, AnAction> myActions = new ConcurrentHashMap<>();
  private final List<AnActionListener> myListeners = new CopyOnWriteArrayList<>();

  public static ActionManager getInstance() {
    return ourInstance;
  }

  /** The action registered under the id: one the descriptor registers, or the host's own Save All ("SaveAll"). */
  public AnAction getAction(String id) {
    return myActions.computeIfAbsent(id, key -> {
      if (key.equals("SaveAll")) {
        return new SaveAllAction();
      }
      PluginDescriptor.Entry entry = PluginDescriptor.getInstance().find("action", "id", key);
      return entry == null ? null : PluginDescriptor.newInstance(entry.className(), null);
    });
  }

  public void addAnActionListener(AnActionListener listener, Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }

  /** Performs the action as the host does when a user invokes it: the listeners hear of it before and after. */
  public void performAction(AnAction action, AnActionEvent event) {
    for (AnActionListener listener : myListeners) {
      listener.beforeActionPerformed(action, event.getDataContext(), event);
    }
    action.actionPerformed(event);
    for (AnActionListener listener : myListeners) {
      listener.afterActionPerformed(action, event.getDataContext(), event);
    }
  }

  public void addAnActionListener(AnActionListener listener) {
    myListeners.add(listener);
  }

  public void removeAnActionListener(AnActionListener listener) {
    myListeners.remove(listener);
  }
}
