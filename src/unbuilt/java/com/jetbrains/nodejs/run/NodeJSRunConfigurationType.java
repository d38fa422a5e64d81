/*
 * Defines the Node.js run configuration type with a single factory, which the constructor
 * registers and getDefaultConfigurationFactory returns. The factory creates template
 * configurations named after the type, marks them as singletons by default, and turns off the
 * "Make" before-run task for new configurations.
 */
package com.jetbrains.nodejs.run;

import com.intellij.execution.BeforeRunTask;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import icons.NodeJSIcons;

import org.jetbrains.annotations.NotNull;

public class NodeJSRunConfigurationType extends ConfigurationTypeBase {
  public static final String NAME = "Node.js";

  private final ConfigurationFactory myDefaultConfigurationFactory = new ConfigurationFactory(this) {

    @Override
    public RunConfiguration createTemplateConfiguration(Project project) {
      return new NodeJSRunConfiguration(project, this, NAME);
    }

    @Override
    public boolean isConfigurationSingletonByDefault() {
      return true;
    }

    @Override
    public boolean canConfigurationBeSingleton() {
      return true;
    }

    @Override
    public void configureBeforeRunTaskDefaults(Key<? extends BeforeRunTask> providerID, BeforeRunTask task) {
      // The provider id is matched by its string form, so only a task whose provider id reads
      // exactly "Make" is disabled; every other task keeps its default.
      if ("Make".equals(task.getProviderId().toString())) {
        task.setEnabled(false);
      }
    }
  };

  public NodeJSRunConfigurationType() {
    // Passes the type id, display name, description and icon.
    super("NodeJSConfigurationType", NAME, "Node.js", NodeJSIcons.Nodejs_16);
    addFactory(myDefaultConfigurationFactory);
  }

  /**
   * Returns the instance the platform registered rather than creating a new one.
   */
  public static NodeJSRunConfigurationType getInstance() {
    return ConfigurationTypeUtil.findConfigurationType(NodeJSRunConfigurationType.class);
  }

  @NotNull
  @Override
  public ConfigurationFactory getDefaultConfigurationFactory() {
    return myDefaultConfigurationFactory;
  }
}
