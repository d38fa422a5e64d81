// Stands in for the host IDE's API: where a user asks for a run configuration (an element in the editor or project view).
package com.intellij.execution.actions;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public class ConfigurationContext {
  private final PsiElement myLocation;

  public ConfigurationContext(PsiElement location) {
    myLocation = location;
  }

  public PsiElement getPsiLocation() {
    return myLocation;
  }

  public Project getProject() {
    return myLocation.getProject();
  }
}
