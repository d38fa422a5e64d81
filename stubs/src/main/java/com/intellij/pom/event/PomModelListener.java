// Stands in for the host IDE's API: hears changes of the project model.
package com.intellij.pom.event;

import com.intellij.pom.PomModelAspect;

public interface PomModelListener {
  void modelChanged(PomModelEvent event);

  boolean isAspectChangeInteresting(PomModelAspect aspect);
}
