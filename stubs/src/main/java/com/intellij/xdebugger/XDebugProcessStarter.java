// Stands in for the host IDE's API: makes the debug process of a session that is starting.
package com.intellij.xdebugger;

import com.intellij.execution.ExecutionException;

public abstract class XDebugProcessStarter {
  public abstract XDebugProcess start(XDebugSession session) throws ExecutionException;
}
