// Stands in for the host IDE's API: the status of a connection with its message.
package com.intellij.util.io.socketConnection;

public class ConnectionState {
  private final ConnectionStatus myStatus;

  public ConnectionState(ConnectionStatus status) {
    myStatus = status;
  }

  public ConnectionStatus getStatus() {
    return myStatus;
  }
}
