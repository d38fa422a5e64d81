// Stands in for the host IDE's API: the debugger's side of a debug session: its process, its console and its stop.
package com.intellij.xdebugger;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.actionSystem.DefaultActionGroup;

public abstract class XDebugProcess {
  private final XDebugSession mySession;

  protected XDebugProcess(XDebugSession session) {
    mySession = session;
  }

  public XDebugSession getSession() {
    return mySession;
  }

  public abstract ProcessHandler getProcessHandler();

  public abstract ExecutionConsole createConsole();

  public void registerAdditionalActions(DefaultActionGroup leftToolbar, DefaultActionGroup topToolbar, DefaultActionGroup settings) {
  }

  /** Called once the session has started. */
  public void sessionInitialized() {
  }

  public void stop() {
  }
}
