package com.jetbrains.nodejs.debug;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.executors.DefaultDebugExecutor;

import org.jetbrains.annotations.NotNull;

/**
 * Debugs a configuration that says where its node listens for the debugger, such as Node.js Remote Debug: attaches to it
 * there.
 */
public class NodeJSRemoteDebugRunner extends BaseNodeJsRunner {
  @NotNull
  @Override
  public String getRunnerId() {
    // Must differ from "NodeJS.debug" so the two runners are told apart.
    return "NodeJS.remoteDebug";
  }

  @Override
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
    // Any profile that implements NodeJSDebuggableConfiguration qualifies, but only under the
    // default debug executor.
    return DefaultDebugExecutor.EXECUTOR_ID.equals(executorId) && profile instanceof NodeJSDebuggableConfiguration;
  }
}
