// Stands in for the host IDE's API: the completion lists of a project; tells of the active one as property "activeLookup".
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class LookupManager {
  private final PropertyChangeSupport mySupport = new PropertyChangeSupport(this);
  private Lookup myActiveLookup;

  public LookupManager(Project project) {
  }

  public static LookupManager getInstance(Project project) {
    return project.getService(LookupManager.class);
  }

  public void addPropertyChangeListener(PropertyChangeListener listener, Disposable parentDisposable) {
    mySupport.addPropertyChangeListener(listener);
    Disposer.register(parentDisposable, () -> mySupport.removePropertyChangeListener(listener));
  }

  /** A completion list was shown, or hidden (null). */
  public void setActiveLookup(Lookup lookup) {
    Lookup old = myActiveLookup;
    myActiveLookup = lookup;
    mySupport.firePropertyChange("activeLookup", old, lookup);
  }
}
