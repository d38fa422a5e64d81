// Stands in for the host IDE's API: a prepared run that the host executes.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.runners.ProgramRunner;

public interface RunProfileState {
  ExecutionResult execute(Executor executor) throws ExecutionException;

  /**
   * Abstract in the IDE, its only execute.
   */
  default ExecutionResult execute(Executor executor, ProgramRunner runner) throws ExecutionException {
    return execute(executor);
  }
}
