// Stands in for the host IDE's API: the settings of a test console for a run configuration's test framework.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunConfiguration;

public class SMTRunnerConsoleProperties {
  private final RunConfiguration myConfiguration;
  private final String myTestFrameworkName;
  private final Executor myExecutor;

  public SMTRunnerConsoleProperties(RunConfiguration configuration, String testFrameworkName, Executor executor) {
    myConfiguration = configuration;
    myTestFrameworkName = testFrameworkName;
    myExecutor = executor;
  }

  public RunConfiguration getConfiguration() {
    return myConfiguration;
  }

  public String getTestFrameworkName() {
    return myTestFrameworkName;
  }

  public Executor getExecutor() {
    return myExecutor;
  }
}
