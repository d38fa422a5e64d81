// Stands in for the host IDE's API: a container port published on a host port.
package com.intellij.docker.agent.settings;

public interface DockerPortBinding {
  int getContainerPort();

  int getHostPort();

  /** host:container */
  static String toText(DockerPortBinding binding) {
    return binding.getHostPort() + ":" + binding.getContainerPort();
  }
}
