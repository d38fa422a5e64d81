// Stands in for the host IDE's API: what one extension adds to one launch: node options, the process (for interpreters the host
// cannot start itself), hooks on the process and console actions.
package com.intellij.javascript.nodejs.execution.runConfiguration;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.javascript.nodejs.execution.NodeTargetRun;
import com.intellij.openapi.actionSystem.AnAction;

import java.util.List;

public abstract class NodeRunConfigurationLaunchSession {
  public void addNodeOptionsTo(NodeTargetRun targetRun) {
  }

  /** Starts the command line the run built (local paths, no executable for a remote interpreter); null leaves it to the host. */
  public ProcessHandler startProcess(GeneralCommandLine commandLine) throws ExecutionException {
    return null;
  }

  public void onProcessCreated(ProcessHandler processHandler) {
  }

  public List<AnAction> getRunDebugActions() {
    return List.of();
  }
}
