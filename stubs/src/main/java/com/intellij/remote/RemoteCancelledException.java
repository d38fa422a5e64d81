// Stands in for the host IDE's API: the user cancelled a remote operation.
package com.intellij.remote;

public class RemoteCancelledException extends RuntimeException {
  public RemoteCancelledException(String message) {
    super(message);
  }
}
