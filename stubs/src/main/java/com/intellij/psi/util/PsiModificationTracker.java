// Stands in for the host IDE's API: counts the changes of a project's trees.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.PsiModificationTrackerImpl;

public interface PsiModificationTracker {
  Service SERVICE = new Service();

  long getModificationCount();

  final class Service {
    public PsiModificationTracker getInstance(Project project) {
      return project.getService(PsiModificationTrackerImpl.class);
    }
  }
}
