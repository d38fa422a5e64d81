// Stands in for the host IDE's API: what a VM tells its debugger: it stopped, or the connection ended.
package com.intellij.chromeConnector.connection;

import com.jetbrains.javascript.debugger.SuspendContext;

public interface DebugEventListener {
  void suspended(SuspendContext context);

  void disconnected();
}
