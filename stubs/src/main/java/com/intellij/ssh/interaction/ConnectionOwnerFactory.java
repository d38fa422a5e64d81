// Stands in for the host IDE's API: makes the owner of SSH connections for a project or a component.
package com.intellij.ssh.interaction;

import com.intellij.ssh.ConnectionOwner;

public final class ConnectionOwnerFactory {
  private ConnectionOwnerFactory() {
  }

  public static ConnectionOwner createConnectionOwner(Object projectOrComponent) {
    return new ConnectionOwner(projectOrComponent);
  }
}
