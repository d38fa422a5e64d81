// Stands in for the host IDE's API: the state of a debugger's connection to its VM.
package com.intellij.util.io.socketConnection;

public enum ConnectionStatus {
  NOT_CONNECTED, WAITING_FOR_CONNECTION, CONNECTED, DISCONNECTED, CONNECTION_FAILED
}
