// Stands in for the host IDE's API: a factory told when a new configuration is made.
package com.intellij.execution.configuration;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;

public abstract class ConfigurationFactoryEx extends ConfigurationFactory {
  protected ConfigurationFactoryEx(ConfigurationType type) {
    super(type);
  }

  public void onNewConfigurationCreated(RunConfiguration configuration) {
  }
}
