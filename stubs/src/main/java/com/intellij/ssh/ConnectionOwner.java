// Stands in for the host IDE's API: whom an SSH connection asks (host keys, passwords): a project or a component's window.
package com.intellij.ssh;

public final class ConnectionOwner {
  public ConnectionOwner(Object owner) {
  }
}
