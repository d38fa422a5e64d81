// Stands in for the host IDE's API: a configured remote server, by name.
package com.intellij.remoteServer.configuration;

public class RemoteServer<C> {
  private final String myName;
  private final C myConfiguration;

  public RemoteServer(String name, C configuration) {
    myName = name;
    myConfiguration = configuration;
  }

  public String getName() {
    return myName;
  }

  public C getConfiguration() {
    return myConfiguration;
  }
}
