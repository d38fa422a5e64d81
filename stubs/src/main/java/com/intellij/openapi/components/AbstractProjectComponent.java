// Stands in for the host IDE's API: a project component (the descriptor's project-components), created when the project opens.
package com.intellij.openapi.components;

import com.intellij.openapi.project.Project;

public abstract class AbstractProjectComponent implements ProjectComponent {
  protected final Project myProject;

  protected AbstractProjectComponent(Project project) {
    myProject = project;
  }
}
