// Stands in for the host IDE's API: turns port bindings into the published and exposed ports of a container.
package com.intellij.docker.remote.run.common;

import com.intellij.docker.agent.settings.DockerPortBinding;

import java.util.ArrayList;
import java.util.List;

public final class PortsBuilder {
  private final List<DockerPortBinding> myBindings = new ArrayList<>();

  public static PortsBuilder builder() {
    return new PortsBuilder();
  }

  public PortsBuilder addPortBindings(List<DockerPortBinding> bindings) {
    myBindings.addAll(bindings);
    return this;
  }

  /** host:container */
  public List<String> buildPortBindings() {
    return myBindings.stream().map(DockerPortBinding::toText).toList();
  }

  public List<Integer> buildExposedPorts() {
    return myBindings.stream().map(DockerPortBinding::getContainerPort).toList();
  }
}
