// Stands in for the host IDE's API: a debug event listener that ignores what it does not override.
package com.intellij.chromeConnector.connection;

import com.jetbrains.javascript.debugger.SuspendContext;

public class DebugEventAdapter implements DebugEventListener {
  @Override
  public void suspended(SuspendContext context) {
  }

  @Override
  public void disconnected() {
  }
}
