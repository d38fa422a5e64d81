// Stands in for the host IDE's API: the run configuration extensions of other plug-ins (none are installed here).
package com.intellij.javascript.nodejs.execution.runConfiguration;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.javascript.nodejs.execution.NodeTargetRun;
import com.intellij.openapi.actionSystem.AnAction;

import java.util.List;

public final class NodeRunConfigurationExtensionsManager {
  private static final NodeRunConfigurationExtensionsManager INSTANCE = new NodeRunConfigurationExtensionsManager();

  public static NodeRunConfigurationExtensionsManager getInstance() {
    return INSTANCE;
  }

  public LaunchSession createLaunchSession(RunConfiguration configuration, ExecutionEnvironment environment) {
    return new LaunchSession();
  }

  /** What the extensions add to one launch: node options, process hooks and console actions. */
  public static final class LaunchSession {
    public void addNodeOptionsTo(NodeTargetRun targetRun) {
    }

    public void onProcessCreated(ProcessHandler processHandler) {
    }

    public List<AnAction> getRunDebugActions() {
      return List.of();
    }
  }
}
