// Stands in for the host IDE's API: the project's count of tree changes; raising it makes what was computed from the trees computed again.
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.psi.util.PsiModificationTracker;

import java.util.concurrent.atomic.AtomicLong;

public class PsiModificationTrackerImpl implements PsiModificationTracker {
  private final AtomicLong myCount = new AtomicLong();

  public PsiModificationTrackerImpl(Project project) {
  }

  public void incCounter() {
    myCount.incrementAndGet();
  }

  @Override
  public long getModificationCount() {
    return myCount.get();
  }
}
