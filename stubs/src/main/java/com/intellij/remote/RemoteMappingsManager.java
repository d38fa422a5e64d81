// Stands in for the host IDE's API: the path mappings a user set for remote servers in the project, kept in memory.
package com.intellij.remote;

import com.intellij.openapi.project.Project;
import com.intellij.util.PathMappingSettings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteMappingsManager {
  private final Map<String, Mappings> myMappings = new ConcurrentHashMap<>();

  public RemoteMappingsManager(Project project) {
  }

  public static RemoteMappingsManager getInstance(Project project) {
    return project.getService(RemoteMappingsManager.class);
  }

  public Mappings getForServer(String prefix, String serverId) {
    return myMappings.get(prefix + "|" + serverId);
  }

  public void setForServer(Mappings mappings) {
    myMappings.put(mappings.getPrefix() + "|" + mappings.getServerId(), mappings);
  }

  public Mappings create(String prefix, String serverId, List<PathMappingSettings.PathMapping> settings) {
    return new Mappings(prefix, serverId, settings);
  }

  public static final class Mappings {
    private final String myPrefix;
    private final String myServerId;
    private final List<PathMappingSettings.PathMapping> mySettings;

    private Mappings(String prefix, String serverId, List<PathMappingSettings.PathMapping> settings) {
      myPrefix = prefix;
      myServerId = serverId;
      mySettings = settings;
    }

    public String getPrefix() {
      return myPrefix;
    }

    public String getServerId() {
      return myServerId;
    }

    public List<PathMappingSettings.PathMapping> getSettings() {
      return mySettings;
    }
  }
}
