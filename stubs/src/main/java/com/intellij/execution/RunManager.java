// Stands in for the host IDE's API: a project's run configurations and the template of each factory.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RunManager {
  private static final Key<RunManager> KEY = Key.create("RunManager");

  private final Project myProject;
  private final Map<ConfigurationFactory, RunConfiguration> myTemplates = new ConcurrentHashMap<>();

  private RunManager(Project project) {
    myProject = project;
  }

  public static synchronized RunManager getInstance(Project project) {
    RunManager manager = project.getUserData(KEY);
    if (manager == null) {
      manager = new RunManager(project);
      project.putUserData(KEY, manager);
    }
    return manager;
  }

  public RunConfiguration getConfigurationTemplate(ConfigurationFactory factory) {
    return myTemplates.computeIfAbsent(factory, f -> f.createTemplateConfiguration(myProject));
  }

  /** A new configuration of the factory, made from its template, not yet added to the project's list. */
  public RunnerAndConfigurationSettings createRunConfiguration(String name, ConfigurationFactory factory) {
    return new RunnerAndConfigurationSettings(factory.createConfiguration(name, getConfigurationTemplate(factory)));
  }
}
