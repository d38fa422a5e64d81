// Stands in for the host IDE's API: sources of path mappings for a remote interpreter; here the one that gives the interpreter's own mappings.
package com.intellij.remote;

import com.intellij.openapi.project.Project;
import com.intellij.util.PathMappingSettings;

import java.util.List;

public abstract class PathMappingProvider {
  private static final PathMappingProvider SDK_MAPPINGS = new PathMappingProvider() {
    @Override
    public PathMappingSettings getPathMappingSettings(Project project, RemoteSdkAdditionalData<?> data) {
      return data.getPathMappings();
    }
  };

  /**
   * Always returns the interpreter's own mappings here; the IDE filters its registered providers
   * by the data instead.
   */
  public static List<PathMappingProvider> getSuitableMappingProviders(RemoteSdkAdditionalData<?> data) {
    return List.of(SDK_MAPPINGS);
  }

  public abstract PathMappingSettings getPathMappingSettings(Project project, RemoteSdkAdditionalData<?> data);
}
