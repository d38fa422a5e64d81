// Stands in for the host IDE's API: a Docker Compose interpreter's connection: the Docker server, the compose files and the service.
package com.intellij.docker.remote;

import java.util.List;

public class DockerComposeCredentialsHolder {
  private String myAccountName = "Docker";
  private List<String> myComposeFilePaths = List.of();
  private String myComposeServiceName = "";
  private String myRemoteProjectPath = "/opt/project";

  public String getAccountName() {
    return myAccountName;
  }

  public void setAccountName(String accountName) {
    myAccountName = accountName;
  }

  public List<String> getComposeFilePaths() {
    return myComposeFilePaths;
  }

  public void setComposeFilePaths(List<String> composeFilePaths) {
    myComposeFilePaths = composeFilePaths;
  }

  public String getComposeServiceName() {
    return myComposeServiceName;
  }

  public void setComposeServiceName(String composeServiceName) {
    myComposeServiceName = composeServiceName;
  }

  /** Where the service sees the project folder. */
  public String getRemoteProjectPath() {
    return myRemoteProjectPath;
  }

  public void setRemoteProjectPath(String remoteProjectPath) {
    myRemoteProjectPath = remoteProjectPath;
  }
}
