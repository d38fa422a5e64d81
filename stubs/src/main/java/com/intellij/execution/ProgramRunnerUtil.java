// Stands in for the host IDE's API: runs a run configuration with an executor through a registered program runner.
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.openapi.project.Project;

public final class ProgramRunnerUtil {
  private ProgramRunnerUtil() {
  }

  public static void executeConfiguration(Project project, RunnerAndConfigurationSettings settings, Executor executor) {
    RunConfiguration configuration = settings.getConfiguration();
    ProgramRunner runner = ProgramRunner.getRunner(executor.getId(), configuration);
    if (runner == null) {
      System.err.println("No runner for executor " + executor.getId() + " and configuration " + configuration.getName());
      return;
    }
    try {
      runner.execute(new ExecutionEnvironment(executor, project, configuration));
    }
    catch (ExecutionException e) {
      // The error only goes to standard error in this stub, unlike the IntelliJ Platform, which
      // reports a failed start to the user through ExecutionUtil.handleExecutionError.
      System.err.println("Error running '" + configuration.getName() + "': " + e.getMessage());
    }
  }
}
