// Stands in for the host IDE's API: collects the volumes a container is run with.
package com.intellij.docker.remote.run.common;

import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;

import java.util.ArrayList;
import java.util.List;

public final class VolumesBuilder {
  private final List<DockerVolumeBinding> myVolumes = new ArrayList<>();

  public static VolumesBuilder builder() {
    return new VolumesBuilder();
  }

  public VolumesBuilder addBoundVolume(String containerPath, String hostPath, boolean readOnly) {
    DockerVolumeBindingImpl binding = new DockerVolumeBindingImpl();
    binding.setContainerPath(containerPath);
    binding.setHostPath(hostPath);
    binding.setReadOnly(readOnly);
    myVolumes.add(binding);
    return this;
  }

  public VolumesBuilder addBoundVolumes(List<DockerVolumeBindingImpl> bindings) {
    for (DockerVolumeBindingImpl binding : bindings) {
      addBoundVolume(binding.getContainerPath(), binding.getHostPath(), binding.isReadOnly());
    }
    return this;
  }

  public List<DockerVolumeBinding> build() {
    return new ArrayList<>(myVolumes);
  }
}
