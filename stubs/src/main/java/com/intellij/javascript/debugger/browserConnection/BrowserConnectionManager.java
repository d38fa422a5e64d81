// Stands in for the host IDE's API: the connections of the IDE's browser extension; none reach this stand-in.
package com.intellij.javascript.debugger.browserConnection;

public final class BrowserConnectionManager {
  private static final BrowserConnectionManager INSTANCE = new BrowserConnectionManager();

  public static BrowserConnectionManager getInstance() {
    return INSTANCE;
  }

  public boolean hasConnections() {
    return false;
  }
}
