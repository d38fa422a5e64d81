// Stands in for the host IDE's API: the SSH configurations a user saved, kept in memory for the project.
package com.intellij.ssh.config.unified;

import com.intellij.openapi.project.Project;
import com.intellij.remote.PresentableId;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SshConfigManager {
  private final List<SshConfig> myConfigs = new CopyOnWriteArrayList<>();

  public SshConfigManager(Project project) {
  }

  public static SshConfigManager getInstance(Project project) {
    return project.getService(SshConfigManager.class);
  }

  public List<SshConfig> getConfigs() {
    return myConfigs;
  }

  public void addConfig(SshConfig config) {
    myConfigs.add(config);
  }

  public SshConfig findConfig(PresentableId id) {
    return id == null ? null : myConfigs.stream().filter(config -> config.getId().equals(id.getId())).findFirst().orElse(null);
  }
}
