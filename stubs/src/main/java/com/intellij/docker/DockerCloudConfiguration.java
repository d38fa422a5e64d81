// Stands in for the host IDE's API: a Docker server's settings: the address of its API.
package com.intellij.docker;

public class DockerCloudConfiguration {
  private final String myApiUrl;

  public DockerCloudConfiguration(String apiUrl) {
    myApiUrl = apiUrl;
  }

  public String getApiUrl() {
    return myApiUrl;
  }
}
