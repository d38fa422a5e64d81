// Stands in for the host IDE's API: a running debug session.
package com.intellij.xdebugger;

import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.openapi.project.Project;

public interface XDebugSession {
  Project getProject();

  String getSessionName();

  XDebugProcess getDebugProcess();

  boolean areBreakpointsMuted();

  /** The tabs of the session's debugger window. */
  RunnerLayoutUi getUI();

  boolean isStopped();

  void stop();
}
