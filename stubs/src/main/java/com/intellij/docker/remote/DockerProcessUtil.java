// Stands in for the host IDE's API: the volumes of a container: its settings' bindings and the folders a path mapper adds.
package com.intellij.docker.remote;

import com.intellij.docker.remote.run.common.VolumesBuilder;
import com.intellij.util.PathMappingSettings;

public final class DockerProcessUtil {
  private DockerProcessUtil() {
  }

  public static VolumesBuilder setupVolumesBinds(PathMappingSettings extraMapper, DockerContainerSettings settings) {
    VolumesBuilder builder = VolumesBuilder.builder().addBoundVolumes(settings.getVolumeBindings());
    if (extraMapper != null) {
      for (PathMappingSettings.PathMapping mapping : extraMapper.getPathMappings()) {
        builder.addBoundVolume(mapping.getRemoteRoot(), mapping.getLocalRoot(), false);
      }
    }
    return builder;
  }
}
