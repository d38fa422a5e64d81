// Stands in for the host IDE's API: a kind of connection to a remote interpreter (SSH, Docker, ...), known by its name; its credentials are kept as named fields.
package com.intellij.remote;

import com.intellij.openapi.util.Key;

import java.util.LinkedHashMap;
import java.util.Map;

public class CredentialsType<T> {
  public static final CredentialsType<RemoteCredentialsHolder> SSH_HOST = new CredentialsType<>("SSH", "ssh://");
  public static final CredentialsType<WebDeploymentCredentialsHolder> WEB_DEPLOYMENT = new CredentialsType<>("Web Deployment", "sftp://");
  public static final CredentialsType<Object> VAGRANT = new CredentialsType<>("Vagrant", "vagrant://");

  private final String myName;
  private final String myPrefix;
  private final Key<T> myKey;

  protected CredentialsType(String name, String prefix) {
    myName = name;
    myPrefix = prefix;
    myKey = Key.create(name);
  }

  public String getName() {
    return myName;
  }

  /** What the ids of this kind of connection start with. */
  public String getPrefix() {
    return myPrefix;
  }

  public Key<T> getCredentialsKey() {
    return myKey;
  }

  /** The credentials' fields by name, as the form shows them and the settings store them. */
  public Map<String, String> toFields(T credentials) {
    return new LinkedHashMap<>();
  }

  public T fromFields(Map<String, String> fields) {
    return null;
  }

  /** The connection's id, after the prefix. */
  public String getId(T credentials) {
    return "";
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CredentialsType<?> type && myName.equals(type.getName());
  }

  @Override
  public int hashCode() {
    return myName.hashCode();
  }

  @Override
  public String toString() {
    return myName;
  }
}
