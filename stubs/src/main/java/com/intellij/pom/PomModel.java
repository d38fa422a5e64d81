// Stands in for the host IDE's API: the project model; an edit of a file's tree is told to its listeners.
package com.intellij.pom;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.pom.event.PomModelEvent;
import com.intellij.pom.event.PomModelListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PomModel {
  private final List<PomModelListener> myListeners = new CopyOnWriteArrayList<>();

  public PomModel(Project project) {
  }

  public void addModelListener(PomModelListener listener, Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }

  /** Tells the listeners that take an interest in an aspect of the event of the change. */
  public void changed(PomModelEvent event) {
    for (PomModelListener listener : myListeners) {
      if (event.getChangedAspects().stream().anyMatch(listener::isAspectChangeInteresting)) {
        listener.modelChanged(event);
      }
    }
  }
}
