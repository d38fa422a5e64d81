// Stands in for the host IDE's API: runs Docker Compose commands against a Docker daemon.
package com.intellij.docker.compose.service;

import com.intellij.docker.compose.service.commands.AbstractServiceCmd;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;

public final class DockerComposeServiceClient {
  private final RemoteDockerRuntime myRuntime;

  private DockerComposeServiceClient(RemoteDockerRuntime runtime) {
    myRuntime = runtime;
  }

  public static DockerComposeServiceClient getInstance(RemoteDockerRuntime runtime) {
    return new DockerComposeServiceClient(runtime);
  }

  /** Brings up a service. */
  public AbstractServiceCmd upServicesCmd() {
    return new AbstractServiceCmd(myRuntime);
  }
}
