// Stands in for the host IDE's API: a host folder bound into a container.
package com.intellij.docker.agent.settings;

public interface DockerVolumeBinding {
  String getHostPath();

  String getContainerPath();

  boolean isReadOnly();
}
