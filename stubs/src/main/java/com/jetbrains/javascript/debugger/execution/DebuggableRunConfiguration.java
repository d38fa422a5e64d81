// Stands in for the host IDE's API: a run configuration that starts a program on a script, with or without a debugger.
package com.jetbrains.javascript.debugger.execution;

import com.intellij.execution.configurations.RunConfiguration;

import java.util.Map;

public interface DebuggableRunConfiguration extends RunConfiguration {
  String getExePath();

  String getInputPath();

  String getWorkingDirectory();

  Map<String, String> getEnvs();

  boolean isPassParentEnvs();
}
