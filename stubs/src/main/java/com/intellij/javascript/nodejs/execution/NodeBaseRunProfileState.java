// Stands in for the host IDE's API: a Node.js run state: start the process, then make the execution result.
package com.intellij.javascript.nodejs.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.javascript.debugger.CommandLineDebugConfigurator;

public interface NodeBaseRunProfileState extends RunProfileState {
  ProcessHandler startProcess(CommandLineDebugConfigurator configurator) throws ExecutionException;

  ExecutionResult createExecutionResult(ProcessHandler processHandler) throws ExecutionException;

  @Override
  default ExecutionResult execute(Executor executor) throws ExecutionException {
    ProcessHandler processHandler = startProcess(null);
    return createExecutionResult(processHandler);
  }
}
