/*
 * Connects excluded-path editing to the project's PublishConfig through the shared holder's map
 * from server id to path list. reset fills the map from the stored paths of each server returned
 * by getServers(false). Tabs edit that map; copyData and onItemCreated add entries and
 * onItemDeleted removes one. apply then stores an entry for each listed server. Without a project
 * no tab is made, nothing is loaded or stored, and dataIsEqual reports equal.
 */
package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The Excluded Paths tab: the local and server paths that each server never gets. */
public class ExcludedPathsConfigurableTabProvider extends DeploymentConfigurableTabProvider {
  @Override
  public DeploymentConfigurableTab createTab(Project project, ServerStateProvider serverStateProvider, SharedDataHolder sharedData) {
    // Without a project no tab is created and the caller gets null.
    return project == null ? null : new ExcludedPathsConfigurableTab(project, serverStateProvider, sharedData);
  }

  @Override
  public void reset(Project project, SharedDataHolder sharedData) {
    if (project == null) {
      return;
    }
    // Clearing first drops entries left from servers that are no longer loaded.
    sharedData.getExcludedPaths().clear();
    for (WebServerConfig server : WebServersConfigManager.getInstance(project).getServers(false)) {
      sharedData.getExcludedPaths().put(server.getId(), PublishConfig.cloneExcludedPaths(PublishConfig.getInstance(project).getExcludedPaths(server.getId())));
    }
  }

  @Override
  public void apply(Project project, List<SettingsDeployable> servers, SharedDataHolder sharedData) {
    if (project == null) {
      return;
    }
    Map<String, List<ExcludedPath>> paths = DeploymentConfigurable.filterExistingServers(sharedData.getExcludedPaths(), servers);
    for (SettingsDeployable server : servers) {
      // Each listed server gets its filtered entry, or an empty list when there is none, so a
      // server without an entry has its stored paths emptied.
      PublishConfig.getInstance(project).setExcludedPaths(server.getId(), paths.getOrDefault(server.getId(), new ArrayList<>()));
    }
  }

  @Override
  public void copyData(Project project, SettingsDeployable from, SettingsDeployable to, SharedDataHolder sharedData) {
    // The target's entry is replaced by what cloneExcludedPaths builds from the source's entry.
    sharedData.getExcludedPaths().put(to.getId(), PublishConfig.cloneExcludedPaths(sharedData.getExcludedPaths().get(from.getId())));
  }

  @Override
  public boolean dataIsEqual(Project project, SettingsDeployable original, SettingsDeployable current, SharedDataHolder sharedData) {
    // Compares the stored paths under the original id with the holder's entry under the current
    // id, after cloneExcludedPaths; with no project there is nothing stored to differ from.
    return project == null ||
           PublishConfig.getInstance(project).getExcludedPaths(original.getId()).equals(PublishConfig.cloneExcludedPaths(sharedData.getExcludedPaths().get(current.getId())));
  }

  @Override
  public void onItemCreated(Project project, SettingsDeployable newItem, List<SettingsDeployable> items, SharedDataHolder sharedData) {
    // putIfAbsent keeps any entry already present for the new id and otherwise starts it with an
    // empty list.
    sharedData.getExcludedPaths().putIfAbsent(newItem.getId(), new ArrayList<>());
  }

  @Override
  public void onItemDeleted(Project project, SettingsDeployable item, List<SettingsDeployable> items, SharedDataHolder sharedData) {
    // Removing the entry keeps the map limited to the servers still listed.
    sharedData.getExcludedPaths().remove(item.getId());
  }
}
