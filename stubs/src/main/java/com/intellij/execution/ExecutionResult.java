// Stands in for the host IDE's API: a started run: its console and its process.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;

public interface ExecutionResult {
  ExecutionConsole getExecutionConsole();

  ProcessHandler getProcessHandler();
}
