// Stands in for the host IDE's API: the credentials of an SSH connection.
package com.intellij.remote;

public class RemoteCredentialsHolder implements RemoteCredentials {
  private String myHost = "";
  private int myPort = 22;
  private String myUserName = "";

  @Override
  public String getHost() {
    return myHost;
  }

  public void setHost(String host) {
    myHost = host;
  }

  @Override
  public int getPort() {
    return myPort;
  }

  public void setPort(int port) {
    myPort = port;
  }

  @Override
  public String getUserName() {
    return myUserName;
  }

  public void setUserName(String userName) {
    myUserName = userName;
  }
}
