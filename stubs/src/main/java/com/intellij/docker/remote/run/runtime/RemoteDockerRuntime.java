// Stands in for the host IDE's API: a connection to a Docker daemon (or a container's); the daemon is not rebuilt: files copied into a
// container and deleted there are printed.
package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.util.ServerRuntimeException;
import host.RemoteMachine;

public class RemoteDockerRuntime {
  private final DockerCloudConfiguration myConfiguration;

  private RemoteDockerRuntime(DockerCloudConfiguration configuration) {
    myConfiguration = configuration;
  }

  public static RemoteDockerRuntime create(DockerCloudConfiguration configuration, Project project) throws ServerRuntimeException {
    if (configuration == null) {
      throw new ServerRuntimeException("Docker server is not configured");
    }
    return new RemoteDockerRuntime(configuration);
  }

  public String getApiUrl() {
    return myConfiguration.getApiUrl();
  }

  public void copyToContainer(String containerPath, String content) {
    RemoteMachine.record("Docker " + getApiUrl(), "docker cp - <container>:" + containerPath + " (" + content.length() + " characters)");
  }

  public void deleteInContainer(String containerPath) {
    RemoteMachine.record("Docker " + getApiUrl(), "docker exec <container> rm " + containerPath);
  }
}
