/*
 * Defines a Node.js run configuration type with one factory that builds NodeJsRunConfiguration
 * templates, allows them to be singletons and makes them singletons by default, passes
 * new-configuration setup to the configuration, and turns off the Make before-run task.
 */
package com.jetbrains.nodejs.run;

import com.intellij.execution.BeforeRunTask;
import com.intellij.execution.configuration.ConfigurationFactoryEx;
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
  /**
   * Created once in the constructor and added as this type's factory;
   * getDefaultConfigurationFactory returns this same instance.
   */
  private final ConfigurationFactoryEx myDefaultConfigurationFactory;

  public NodeJSRunConfigurationType() {
    super("NodeJSConfigurationType", NAME, NAME, NodeJSIcons.Nodejs_16);
    this.myDefaultConfigurationFactory = new ConfigurationFactoryEx(this) {
      public RunConfiguration createTemplateConfiguration(Project project) {
        return new NodeJsRunConfiguration(project, this, NodeJSRunConfigurationType.NAME);
      }

      public boolean isConfigurationSingletonByDefault() {
        return true;
      }

      @Override
      public boolean canConfigurationBeSingleton() {
        return true;
      }

      // The cast relies on this factory's template being a NodeJsRunConfiguration.
      @Override
      public void onNewConfigurationCreated(@NotNull RunConfiguration configuration) {
        ((NodeJsRunConfiguration) configuration).onNewConfigurationCreated();
      }

      @Override
      public void configureBeforeRunTaskDefaults(Key<? extends BeforeRunTask> providerID, BeforeRunTask task) {
        // Node.js configurations don't need a "Make" step before running
        if ("Make".equals(task.getProviderId().toString())) {
          // Matched by the provider ID's string form; every other before-run task keeps its
          // default state.
          task.setEnabled(false);
        }
      }
    };
    this.addFactory(this.myDefaultConfigurationFactory);
  }

  public static NodeJSRunConfigurationType getInstance() {
    // Returns the registered instance instead of constructing a new one.
    return ConfigurationTypeUtil.findConfigurationType(NodeJSRunConfigurationType.class);
  }

  @NotNull
  public ConfigurationFactory getDefaultConfigurationFactory() {
    return myDefaultConfigurationFactory;
  }
}
