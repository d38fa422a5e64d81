// Stands in for the host IDE's API: the state of a configuration that starts no process of its own.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.runners.ExecutionEnvironment;

public class MockCommandLineState implements RunProfileState {
  public MockCommandLineState(ExecutionEnvironment environment) {
  }

  @Override
  public ExecutionResult execute(Executor executor) throws ExecutionException {
    throw new ExecutionException("There is no process to start");
  }
}
