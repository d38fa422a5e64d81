package com.jetbrains.plugins.webDeployment.config;

/** A deployment server, by its id. */
public class WebServerConfig {
  private String myId;

  public String getId() {
    return myId;
  }
}
