// Stands in for the host IDE's API: a change of the project model, by aspect.
package com.intellij.pom.event;

import com.intellij.pom.PomModelAspect;
import com.intellij.pom.tree.TreeAspect;
import com.intellij.pom.tree.events.TreeChangeEvent;

import java.util.Set;

public class PomModelEvent {
  private final TreeChangeEvent myTreeChange;

  /** A change of a file's tree. */
  public PomModelEvent(TreeChangeEvent treeChange) {
    myTreeChange = treeChange;
  }

  public Set<PomModelAspect> getChangedAspects() {
    return Set.of(TreeAspect.INSTANCE);
  }

  public Object getChangeSet(PomModelAspect aspect) {
    return aspect == TreeAspect.INSTANCE ? myTreeChange : null;
  }
}
