// Stands in for the host IDE's API: credentials that name a web deployment server.
package com.intellij.remote;

public class WebDeploymentCredentialsHolder {
  private String myWebServerConfigId;

  public String getWebServerConfigId() {
    return myWebServerConfigId;
  }

  public void setWebServerConfigId(String webServerConfigId) {
    myWebServerConfigId = webServerConfigId;
  }
}
