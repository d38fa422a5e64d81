// Stands in for the host IDE's API: hears the runs that start and end in a project.
package com.intellij.execution;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;

import java.util.EventListener;

public interface ExecutionListener extends EventListener {
  default void processStarted(String executorId, ExecutionEnvironment env, ProcessHandler handler) {
  }

  default void processTerminating(RunProfile runProfile, ProcessHandler handler) {
  }

  default void processTerminated(RunProfile runProfile, ProcessHandler handler) {
  }
}
