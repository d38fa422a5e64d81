/*
 * Registers the Mocha run configuration type with a single factory that creates template
 * configurations named "Mocha".
 */
package com.jetbrains.nodejs.mocha.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;

import icons.NodeJSIcons;

public class MochaConfigurationType extends ConfigurationTypeBase {
  public MochaConfigurationType() {
    // The first string is the type's ID; the display name and the description are both "Mocha".
    super("mocha-javascript-test-runner", "Mocha", "Mocha", NodeJSIcons.Mocha);
    addFactory(new ConfigurationFactory(this) {
      @Override
      public RunConfiguration createTemplateConfiguration(Project project) {
        return new MochaRunConfiguration(project, this, "Mocha");
      }

      @Override
      public boolean isConfigurationSingletonByDefault() {
        // New configurations start out flagged as singleton by default.
        return true;
      }

      @Override
      public boolean canConfigurationBeSingleton() {
        return false;
      }
    });
  }
}
