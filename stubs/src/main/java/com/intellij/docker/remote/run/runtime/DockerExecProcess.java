// Stands in for the host IDE's API: the process of a container run by the Docker daemon; the stand-in daemon prints the container it was
// asked to run (as a docker run command line) and answers as host.RemoteMachine does.
package com.intellij.docker.remote.run.runtime;

import com.intellij.remoteServer.util.ServerRuntimeException;
import host.RemoteMachine;

import java.io.IOException;

public class DockerExecProcess extends RemoteMachine.AnsweredProcess {
  private final RemoteDockerRuntime myRuntime;

  private DockerExecProcess(RemoteDockerRuntime runtime) {
    myRuntime = runtime;
  }

  /** The container's runtime, through which files are copied into it. */
  public RemoteDockerRuntime getApplicationRuntime() {
    return myRuntime;
  }

  public static final class Factory {
    private Factory() {
    }

    public static DockerExecProcess startProcessWithRemove(RemoteDockerRuntime runtime, DockerAgentDeploymentConfigImpl config)
      throws ServerRuntimeException, IOException {
      RemoteMachine.record("Docker " + runtime.getApiUrl(), config.toString());
      return new DockerExecProcess(runtime);
    }
  }
}
