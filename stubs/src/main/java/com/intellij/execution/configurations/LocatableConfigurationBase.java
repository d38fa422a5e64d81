// Stands in for the host IDE's API: a run configuration made for a location in the project.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public abstract class LocatableConfigurationBase<T> extends RunConfigurationBase<T> {
  protected LocatableConfigurationBase(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  /** The name the configuration gives itself from its settings; null for none. */
  public String suggestedName() {
    return null;
  }

  public void setGeneratedName() {
    String name = suggestedName();
    if (name != null) {
      setName(name);
    }
  }
}
