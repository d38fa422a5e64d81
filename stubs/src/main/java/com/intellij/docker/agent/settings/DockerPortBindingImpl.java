// Stands in for the host IDE's API: a container port published on a host port, as the container settings keep it.
package com.intellij.docker.agent.settings;

public class DockerPortBindingImpl implements DockerPortBinding {
  private int myContainerPort;
  private int myHostPort;

  @Override
  public int getContainerPort() {
    return myContainerPort;
  }

  public void setContainerPort(int containerPort) {
    myContainerPort = containerPort;
  }

  @Override
  public int getHostPort() {
    return myHostPort;
  }

  public void setHostPort(int hostPort) {
    myHostPort = hostPort;
  }
}
