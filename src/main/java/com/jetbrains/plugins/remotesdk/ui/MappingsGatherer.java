package com.jetbrains.plugins.remotesdk.ui;

import com.intellij.openapi.project.Project;
import com.intellij.remote.PathMappingProvider;
import com.intellij.remote.RemoteMappingsManager;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.util.PathMappingSettings;

import java.util.ArrayList;
import java.util.List;

/** Gathers a remote interpreter's path mappings: those the user set for its server in the project, then those of the mapping providers. */
public final class MappingsGatherer {
  private final Project myProject;
  private final RemoteSdkAdditionalData<?> myData;
  private final String myPrefix;
  /**
   * User-defined mappings are included unless this is turned off.
   */
  private boolean myAddUserDefined = true;

  public MappingsGatherer(Project project, RemoteSdkAdditionalData<?> data, String prefix) {
    myProject = project;
    myData = data;
    myPrefix = prefix;
  }

  /** The stand-in keeps no disabled mappings, so there are none to add. */
  public MappingsGatherer addDisabled(boolean addDisabled) {
    // Ignores the flag and returns this, so calls can still be chained.
    return this;
  }

  public MappingsGatherer addUserDefined(boolean addUserDefined) {
    myAddUserDefined = addUserDefined;
    return this;
  }

  public List<PathMappingSettings.PathMapping> assemble() {
    List<PathMappingSettings.PathMapping> mappings = new ArrayList<>();
    // Looked up by the prefix and the connection id even when user-defined mappings are turned
    // off.
    RemoteMappingsManager.Mappings userDefined = RemoteMappingsManager.getInstance(myProject).getForServer(myPrefix, myData.connectionCredentials().getId());
    // User-defined mappings come first in the result, before provider mappings; duplicates are not
    // removed.
    if (myAddUserDefined && userDefined != null) {
      mappings.addAll(userDefined.getSettings());
    }
    for (PathMappingProvider provider : PathMappingProvider.getSuitableMappingProviders(myData)) {
      mappings.addAll(provider.getPathMappingSettings(myProject, myData).getPathMappings());
    }
    return mappings;
  }
}
