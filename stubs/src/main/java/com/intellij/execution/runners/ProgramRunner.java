// Stands in for the host IDE's API: runs a run profile with an executor (registered under com.intellij.programRunner).
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.openapi.extensions.ExtensionPointName;

public interface ProgramRunner {
  ExtensionPointName<ProgramRunner> PROGRAM_RUNNER_EP = ExtensionPointName.create("com.intellij.programRunner");

  /** The first registered runner that can run the profile with the executor; null when none can. */
  static ProgramRunner getRunner(String executorId, RunProfile profile) {
    return PROGRAM_RUNNER_EP.getExtensionList().stream().filter(runner -> runner.canRun(executorId, profile)).findFirst().orElse(null);
  }

  String getRunnerId();

  boolean canRun(String executorId, RunProfile profile);

  void execute(ExecutionEnvironment environment) throws ExecutionException;
}
