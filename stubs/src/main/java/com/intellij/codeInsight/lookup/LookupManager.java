// Stands in for the host IDE's API: the completion lists of a project. Plain: no completion list is shown here, so no listener hears of
// an active one.
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

import java.beans.PropertyChangeListener;

public class LookupManager {
  public LookupManager(Project project) {
  }

  public static LookupManager getInstance(Project project) {
    return project.getService(LookupManager.class);
  }

  public void addPropertyChangeListener(PropertyChangeListener listener, Disposable parentDisposable) {
  }
}
