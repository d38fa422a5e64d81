// Stands in for the host IDE's API: gives the project model of a project.
package com.intellij.pom;

import com.intellij.openapi.project.Project;

public final class PomManager {
  private PomManager() {
  }

  public static PomModel getModel(Project project) {
    return project.getService(PomModel.class);
  }
}
