// Stands in for the host IDE's API: what a container is created with; written out as the docker run command line it stands for.
package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.agent.settings.DockerVolumeBinding;

import java.util.ArrayList;
import java.util.List;

public class DockerAgentDeploymentConfigImpl {
  private final String myImage;
  private final List<DockerVolumeBinding> myVolumes;
  private List<String> myPortBindings = List.of();
  private List<Integer> myExposedPorts = List.of();
  private String myWorkingDir;
  private String[] myCommand = {};
  private List<String> myEnvs = List.of();
  private boolean myPublishAllPorts;
  private boolean myNetworkDisabled;
  private String myNetworkMode;
  private List<String> myLinks = List.of();
  private List<String> myExtraHosts = List.of();

  public DockerAgentDeploymentConfigImpl(String image, List<DockerVolumeBinding> volumes) {
    myImage = image;
    myVolumes = volumes;
  }

  public DockerAgentDeploymentConfigImpl withPortBindings(List<String> portBindings) {
    myPortBindings = portBindings;
    return this;
  }

  public DockerAgentDeploymentConfigImpl withExposedPorts(List<Integer> exposedPorts) {
    myExposedPorts = exposedPorts;
    return this;
  }

  public DockerAgentDeploymentConfigImpl withWorkingDir(String workingDir) {
    myWorkingDir = workingDir;
    return this;
  }

  public DockerAgentDeploymentConfigImpl withCommand(String[] command) {
    myCommand = command;
    return this;
  }

  public DockerAgentDeploymentConfigImpl withEnvs(List<String> envs) {
    myEnvs = envs;
    return this;
  }

  public DockerAgentDeploymentConfigImpl withPublishAllPorts(boolean publishAllPorts) {
    myPublishAllPorts = publishAllPorts;
    return this;
  }

  public DockerAgentDeploymentConfigImpl withNetworkDisabled(boolean networkDisabled) {
    myNetworkDisabled = networkDisabled;
    return this;
  }

  public DockerAgentDeploymentConfigImpl withNetworkMode(String networkMode) {
    myNetworkMode = networkMode;
    return this;
  }

  public DockerAgentDeploymentConfigImpl withLinks(List<String> links) {
    myLinks = links;
    return this;
  }

  public DockerAgentDeploymentConfigImpl withExtraHosts(List<String> extraHosts) {
    myExtraHosts = extraHosts;
    return this;
  }

  @Override
  public String toString() {
    List<String> line = new ArrayList<>(List.of("docker", "run", "--rm"));
    if (myWorkingDir != null) {
      line.addAll(List.of("-w", myWorkingDir));
    }
    myEnvs.forEach(env -> line.addAll(List.of("-e", env)));
    myVolumes.forEach(v -> line.addAll(List.of("-v", DockerVolumeBinding.toText(v))));
    myPortBindings.forEach(p -> line.addAll(List.of("-p", p)));
    myExposedPorts.forEach(p -> line.add("--expose=" + p));
    if (myPublishAllPorts) {
      line.add("-P");
    }
    if (myNetworkDisabled) {
      line.add("--network=none");
    }
    else if (myNetworkMode != null) {
      line.add("--network=" + myNetworkMode);
    }
    myLinks.forEach(link -> line.add("--link=" + link));
    myExtraHosts.forEach(host -> line.add("--add-host=" + host));
    line.add(myImage);
    line.addAll(List.of(myCommand));
    return String.join(" ", line);
  }
}
