// Stands in for the host IDE's API: the debugger side of a debug session.
package com.intellij.xdebugger;

import com.intellij.openapi.actionSystem.DefaultActionGroup;

public abstract class XDebugProcess {
  private final XDebugSession mySession;

  protected XDebugProcess(XDebugSession session) {
    mySession = session;
  }

  public final XDebugSession getSession() {
    return mySession;
  }

  public void registerAdditionalActions(DefaultActionGroup leftToolbar, DefaultActionGroup topToolbar, DefaultActionGroup settings) {
  }

  /** Called by the session once it has started, before the process is announced. */
  public void sessionInitialized() {
  }

  public void stop() {
  }
}
