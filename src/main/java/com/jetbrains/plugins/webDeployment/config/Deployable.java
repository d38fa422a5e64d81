/*
 * Wraps a WebServerConfig and forwards every getter to it, so callers work with a server without
 * touching its configuration type. Identity is the server id alone, while clone makes a deep copy
 * that holds its own server configuration.
 */
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.credentialStore.Credentials;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/** A server files are deployed to, as the transfers, the remote browser and the change notifier see it; known by its id. */
public class Deployable implements Cloneable {
  protected WebServerConfig myServer;

  protected Deployable(@NotNull WebServerConfig server) {
    myServer = server;
  }

  @Nullable
  public static Deployable create(@Nullable WebServerConfig server) {
    // A null config yields null instead of a wrapper, so callers must check the result.
    return server == null ? null : new Deployable(server);
  }

  public String getId() {
    return myServer.getId();
  }

  public String getName() {
    return myServer.getName();
  }

  public AccessType getAccessType() {
    return myServer.getAccessType();
  }

  public boolean needsTransfer() {
    return myServer.needsTransfer();
  }

  @Nullable
  public String validateFastInternal() {
    return myServer.validateFastInternal();
  }

  public String getPresentablePath(@NotNull WebServerConfig.RemotePath path) {
    return myServer.getPresentablePath(path);
  }

  @Nullable
  public Credentials getCredentials() {
    return myServer.getCredentials();
  }

  /** The server this stands for, as it is now. */
  public WebServerConfig getServerConfig() {
    // Returns the wrapped field itself, so any edit made to it is seen through this Deployable.
    return myServer;
  }

  @Override
  public Deployable clone() {
    try {
      Deployable clone = (Deployable)super.clone();
      // The wrapped config is cloned too, so edits to the copy's server do not reach the original.
      clone.myServer = myServer.clone();
      return clone;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    // Only ids are compared, so wrappers around differently named configs with the same id are
    // equal; hashCode uses the same id to match.
    return o instanceof Deployable other && Objects.equals(getId(), other.getId());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getId());
  }

  @Override
  public String toString() {
    return getName();
  }
}
