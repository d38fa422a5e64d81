// Stands in for the host IDE's API: what a Run or Debug tab shows: a console and the process that Stop ends.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;

public class RunContentDescriptor {
  private final ExecutionConsole myConsole;
  private final ProcessHandler myProcessHandler;
  private final String myDisplayName;

  public RunContentDescriptor(ExecutionConsole console, ProcessHandler processHandler, String displayName) {
    myConsole = console;
    myProcessHandler = processHandler;
    myDisplayName = displayName;
  }

  public ExecutionConsole getExecutionConsole() {
    return myConsole;
  }

  public ProcessHandler getProcessHandler() {
    return myProcessHandler;
  }

  public String getDisplayName() {
    return myDisplayName;
  }
}
