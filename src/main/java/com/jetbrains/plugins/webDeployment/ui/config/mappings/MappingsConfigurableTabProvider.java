/*
 * Keeps the Mappings tab's data in the shared holder between reset and apply. reset copies each
 * server's stored path mappings and the default server from the project's publish config into the
 * holder, and the tab edits them there. apply writes them back for the servers still on the page
 * and drops the rest. The other hooks keep the holder in step when servers are copied, created or
 * deleted, and tell the page whether anything differs from what is stored; without a project no
 * tab is made and nothing is loaded or stored.
 */
package com.jetbrains.plugins.webDeployment.ui.config.mappings;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.ui.config.DeploymentConfigurable;
import com.jetbrains.plugins.webDeployment.ui.config.DeploymentConfigurableTab;
import com.jetbrains.plugins.webDeployment.ui.config.DeploymentConfigurableTabProvider;
import com.jetbrains.plugins.webDeployment.ui.config.SettingsDeployable;
import com.jetbrains.plugins.webDeployment.ui.config.SharedDataHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The Mappings tab: each server's path mappings, and which server is the project's default. */
public class MappingsConfigurableTabProvider extends DeploymentConfigurableTabProvider {
  @Override
  public DeploymentConfigurableTab createTab(Project project, ServerStateProvider serverStateProvider, SharedDataHolder sharedData) {
    return project == null ? null : new MappingsConfigurableTab(project, serverStateProvider, sharedData);
  }

  @Override
  public void reset(Project project, SharedDataHolder sharedData) {
    if (project == null) {
      return;
    }
    PublishConfig config = PublishConfig.getInstance(project);
    // Cleared first so that mappings of servers removed since the last reset do not linger.
    sharedData.getMappings().clear();
    for (WebServerConfig server : WebServersConfigManager.getInstance(project).getServers(false)) {
      // Mappings are cloned so that edits on the page do not reach the stored config before apply.
      sharedData.getMappings().put(server.getId(), PublishConfig.cloneMappings(config.getPathMappings(server.getId()), false));
    }
    WebServerConfig defaultServer = config.findDefaultServer();
    // With no default server, both the id and the name are null.
    sharedData.setDefaultServer(defaultServer == null ? null : defaultServer.getId(), defaultServer == null ? null : defaultServer.getName());
  }

  @Override
  public void apply(Project project, List<SettingsDeployable> servers, SharedDataHolder sharedData) {
    if (project == null) {
      return;
    }
    PublishConfig config = PublishConfig.getInstance(project);
    Map<String, List<DeploymentPathMapping>> mappings = DeploymentConfigurable.filterExistingServers(sharedData.getMappings(), servers);
    List<String> ids = new ArrayList<>();
    String defaultId = null;
    String defaultName = null;
    for (SettingsDeployable server : servers) {
      ids.add(server.getId());
      // A server with no edited entry gets an empty list, so its stored mappings are replaced
      // rather than kept.
      config.setPathMappings(server.getId(), mappings.getOrDefault(server.getId(), new ArrayList<>()));
      // The default is kept only if its id is still among the servers; the name is taken from the
      // server, so a rename is stored too.
      if (StringUtil.equals(server.getId(), sharedData.getDefaultServerIdAndName().getFirst())) {
        defaultId = server.getId();
        defaultName = server.getName();
      }
    }
    // Called after every server's mappings are set, with the ids of all servers on the page.
    config.retainServers(ids);
    // If the default server was not found among the servers, both values are null and the project
    // has no default.
    config.setDefaultServer(defaultId, defaultName);
  }

  @Override
  public void copyData(Project project, SettingsDeployable from, SettingsDeployable to, SharedDataHolder sharedData) {
    // The new server gets a clone, so editing one server's mappings does not change the other's.
    sharedData.getMappings().put(to.getId(), PublishConfig.cloneMappings(sharedData.getMappings().get(from.getId()), false));
  }

  @Override
  public boolean dataIsEqual(Project project, SettingsDeployable original, SettingsDeployable current, SharedDataHolder sharedData) {
    if (project == null) {
      return true;
    }
    // Both sides are cloned with the same flag, so the two lists are compared in the same form.
    List<DeploymentPathMapping> stored = PublishConfig.cloneMappings(PublishConfig.getInstance(project).getPathMappings(original.getId()), true);
    return stored.equals(PublishConfig.cloneMappings(sharedData.getMappings().get(current.getId()), true));
  }

  @Override
  public boolean isNonServerDataModified(Project project, SharedDataHolder sharedData) {
    return project != null &&
           !StringUtil.equals(PublishConfig.getInstance(project).getDefaultServerIdAndName().getFirst(), sharedData.getDefaultServerIdAndName().getFirst());
  }

  @Override
  public boolean isDisplayInBold(Project project, SettingsDeployable server, SharedDataHolder sharedData) {
    // The default server is drawn in bold in the server list.
    return StringUtil.equals(server.getId(), sharedData.getDefaultServerIdAndName().getFirst());
  }

  @Override
  public void onItemCreated(Project project, SettingsDeployable newItem, List<SettingsDeployable> items, SharedDataHolder sharedData) {
    // putIfAbsent keeps a list that is already there, such as one put by copyData.
    sharedData.getMappings().putIfAbsent(newItem.getId(), new ArrayList<>());
  }

  @Override
  public void onItemDeleted(Project project, SettingsDeployable item, List<SettingsDeployable> items, SharedDataHolder sharedData) {
    sharedData.getMappings().remove(item.getId());
    // Deleting the default server leaves the project with no default, and listeners are told.
    if (StringUtil.equals(item.getId(), sharedData.getDefaultServerIdAndName().getFirst())) {
      sharedData.setDefaultServer(null, null);
    }
  }
}
