// Stands in for the host IDE's API: a saved SSH configuration: id, host, port and user.
package com.intellij.ssh.config.unified;

import java.util.UUID;

public class SshConfig {
  private String myId = UUID.randomUUID().toString();
  private String myHost = "";
  private int myPort = 22;
  private String myUsername = "";

  public SshConfig(boolean useDefaults) {
  }

  public String getId() {
    return myId;
  }

  public void setId(String id) {
    myId = id;
  }

  public String getHost() {
    return myHost;
  }

  public void setHost(String host) {
    myHost = host;
  }

  public int getPort() {
    return myPort;
  }

  public void setPort(int port) {
    myPort = port;
  }

  public String getUsername() {
    return myUsername;
  }

  public void setUsername(String username) {
    myUsername = username;
  }

  @Override
  public String toString() {
    return myUsername + "@" + myHost + ":" + myPort;
  }
}
