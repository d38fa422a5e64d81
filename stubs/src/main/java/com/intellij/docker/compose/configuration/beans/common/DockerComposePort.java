// Stands in for the host IDE's API: a service port published on a host port.
package com.intellij.docker.compose.configuration.beans.common;

public class DockerComposePort {
  private final String myHostIp;
  private final int myHostPort;
  private final int myContainerPort;

  public DockerComposePort(String hostIp, int hostPort, int containerPort) {
    myHostIp = hostIp;
    myHostPort = hostPort;
    myContainerPort = containerPort;
  }

  @Override
  public String toString() {
    return (myHostIp != null ? myHostIp + ":" : "") + myHostPort + ":" + myContainerPort;
  }
}
