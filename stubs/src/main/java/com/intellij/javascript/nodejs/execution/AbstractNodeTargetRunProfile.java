// Stands in for the host IDE's API: a run configuration that runs node on its interpreter's target.
package com.intellij.javascript.nodejs.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.LocatableConfigurationBase;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.openapi.project.Project;

public abstract class AbstractNodeTargetRunProfile extends LocatableConfigurationBase<RunProfileState> {
  protected AbstractNodeTargetRunProfile(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  public abstract NodeJsInterpreter getInterpreter();
}
