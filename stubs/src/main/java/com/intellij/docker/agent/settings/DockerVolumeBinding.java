// Stands in for the host IDE's API: a host folder bound into a container.
package com.intellij.docker.agent.settings;

public interface DockerVolumeBinding {
  String getHostPath();

  String getContainerPath();

  boolean isReadOnly();

  /** host:container, with :ro when read-only. */
  static String toText(DockerVolumeBinding binding) {
    return binding.getHostPath() + ":" + binding.getContainerPath() + (binding.isReadOnly() ? ":ro" : "");
  }
}
