// Stands in for the host IDE's API: the kind of remote server that Docker servers are.
package com.intellij.docker;

public final class DockerCloudType {
  private static final DockerCloudType INSTANCE = new DockerCloudType();

  public static DockerCloudType getInstance() {
    return INSTANCE;
  }
}
