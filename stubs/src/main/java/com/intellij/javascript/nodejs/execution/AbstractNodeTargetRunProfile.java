// Stands in for the host IDE's API: a run configuration that runs node with an interpreter and environment; its editor is made by createConfigurationEditor.
package com.intellij.javascript.nodejs.execution;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.LocatableConfigurationBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

public abstract class AbstractNodeTargetRunProfile extends LocatableConfigurationBase<RunProfileState> {
  protected AbstractNodeTargetRunProfile(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  public abstract NodeJsInterpreter getInterpreter();

  public abstract EnvironmentVariablesData getEnvData();

  public abstract SettingsEditor<? extends AbstractNodeTargetRunProfile> createConfigurationEditor();

  @Override
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return createConfigurationEditor();
  }
}
