// Stands in for the host IDE's API: a Docker Compose command for one service; Docker Compose is not rebuilt: the stand-in prints the
// command it was asked to run (as a docker-compose command line) and answers as host.RemoteMachine does.
package com.intellij.docker.compose.service.commands;

import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.compose.configuration.beans.common.DockerComposePort;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.execution.process.KillableColoredProcessHandler;
import host.RemoteMachine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AbstractServiceCmd {
  private final RemoteDockerRuntime myRuntime;
  private List<String> myConfigurationPaths = List.of();
  private Map<String, String> myEnvs = Map.of();
  private String myServiceName;
  private Map<String, String> myEnvironment = Map.of();
  private String[] myCommand;
  private String myWorkingDir;
  private List<DockerComposePort> myPorts = List.of();
  private List<DockerVolumeBinding> myVolumes = List.of();

  public AbstractServiceCmd(RemoteDockerRuntime runtime) {
    myRuntime = runtime;
  }

  public AbstractServiceCmd withConfigurationPath(List<String> paths) {
    myConfigurationPaths = paths;
    return this;
  }

  /** The environment of docker-compose itself. */
  public AbstractServiceCmd withEnvs(Map<String, String> envs) {
    myEnvs = envs;
    return this;
  }

  public AbstractServiceCmd withServiceName(String serviceName) {
    myServiceName = serviceName;
    return this;
  }

  /** The environment of the service's container. */
  public AbstractServiceCmd withEnvironment(Map<String, String> environment) {
    myEnvironment = environment;
    return this;
  }

  public AbstractServiceCmd withCommand(String[] command) {
    myCommand = command;
    return this;
  }

  public AbstractServiceCmd withWorkingDir(String workingDir) {
    myWorkingDir = workingDir;
    return this;
  }

  public AbstractServiceCmd withPorts(List<DockerComposePort> ports) {
    myPorts = ports;
    return this;
  }

  public AbstractServiceCmd withVolumes(List<DockerVolumeBinding> volumes) {
    myVolumes = volumes;
    return this;
  }

  public KillableColoredProcessHandler execute() throws IOException {
    List<String> line = new ArrayList<>();
    myEnvs.forEach((name, value) -> line.add(name + "=" + value));
    line.add("docker-compose");
    myConfigurationPaths.forEach(path -> line.addAll(List.of("-f", path)));
    line.addAll(List.of("run", "--rm"));
    myPorts.forEach(port -> line.addAll(List.of("-p", port.toString())));
    myVolumes.forEach(v -> line.addAll(List.of("-v", DockerVolumeBinding.toText(v))));
    myEnvironment.forEach((name, value) -> line.addAll(List.of("-e", name + "=" + value)));
    if (myWorkingDir != null) {
      line.addAll(List.of("-w", myWorkingDir));
    }
    line.add(myServiceName);
    if (myCommand != null) {
      line.addAll(List.of(myCommand));
    }
    String commandLine = String.join(" ", line);
    RemoteMachine.record("Docker Compose " + myRuntime.getApiUrl(), commandLine);
    return new KillableColoredProcessHandler(RemoteMachine.answer(), commandLine);
  }
}
