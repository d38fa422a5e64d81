/*
 * Presents the application-level and project-level server lists as one list and sends each edit to
 * the right store according to the server's project-level flag. For a real project, the
 * constructor registers a listener on both stores and also runs resolvePossibleServerCollisions
 * once on a pooled thread. That method renames project servers, and gives them new ids, where they
 * clash with global ones, then writes the result back through setServers. Unfiltered reads return
 * a live view with project servers first. Writes replace both lists with clones and report new or
 * moved servers to usage statistics.
 */
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.internal.statistic.service.fus.collectors.FUSApplicationUsageTrigger;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.ultimate.PluginVerifier;
import com.intellij.ultimate.UltimateVerifier;
import com.intellij.util.containers.hash.HashMap;
import com.intellij.util.containers.hash.HashSet;
import com.jetbrains.plugins.webDeployment.DeploymentConfigChangeListener;
import com.jetbrains.plugins.webDeployment.ServerSettingsUsageTriggerCollector;
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics;
import com.jetbrains.plugins.webDeployment.config.sftp.SftpAdvancedOptions;

import gnu.trove.THashMap;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WebServersConfigManagerImpl extends WebServersConfigManager {
  private static final Logger LOG = Logger.getInstance(WebServersConfigManager.class);

  private final WebServersConfigManagerBaseImpl.App myAppManager;
  @Nullable private final WebServersConfigManagerBaseImpl.Project myProjectManager;

  public WebServersConfigManagerImpl(UltimateVerifier pv, Project project) {
    PluginVerifier.verifyUltimatePlugin(pv);
    myAppManager = WebServersConfigManagerBaseImpl.App.getInstance();
    // With no project, or the default project, only the app store is used, and project-only
    // methods fail their assertions.
    if (project == null || project.isDefault()) {
      myProjectManager = null;
    } else {
      myProjectManager = WebServersConfigManagerBaseImpl.Project.getInstance(project);
      // One listener is shared by both stores, so reloading either of them re-checks for
      // collisions.
      WebServersConfigManagerBaseImpl.Listener listener = new WebServersConfigManagerBaseImpl.Listener() {
        @Override
        public void serversLoaded() {
          resolvePossibleServerCollisions(project);
        }
      };
      // The project is the parent disposable, so both registrations are dropped when the project
      // is disposed.
      myProjectManager.addListener(listener, project);
      myAppManager.addListener(listener, project);

      ApplicationManager.getApplication().executeOnPooledThread(() -> resolvePossibleServerCollisions(project));
    }
  }

  private void resolvePossibleServerCollisions(@NotNull Project project) {
    LOG.assertTrue(myProjectManager != null);//This is project manager method

    // Copied because getServers returns a read-only view. The elements are still the stored
    // objects, so the renames below change them in place until setServers stores clones.
    List<WebServerConfig> servers = new ArrayList<>(getServers(false));
    Set<String> globalServerNames = new HashSet<>();
    Set<String> globalServerIds = new HashSet<>();
    Set<String> projectServerNames = new HashSet<>();
    for (WebServerConfig server : servers) {
      if (!server.isProjectLevel()) {
        globalServerIds.add(server.getId());
        globalServerNames.add(server.getName());
        continue;
      }
      projectServerNames.add(server.getName());
    }
    // Ids already used by servers earlier in the list, so a regenerated id can't clash with any of
    // them.
    Set<String> previousProjectServerIds = new HashSet<>();

    Map<WebServerConfig, WebServerConfig> oldToNew = new HashMap<>();
    for (WebServerConfig server : servers) {
      // A project server collides when its name or its id matches any global server.
      if (server.isProjectLevel() && (globalServerNames.contains(server.getName()) || globalServerIds.contains(server.getId()))) {
        // Snapshot taken before the changes, so it keeps the old name and id for credential
        // copying and for the old-to-new map.
        WebServerConfig oldServer = server.clone();

        if (globalServerNames.contains(server.getName())) {
          // Example: with a global 'Prod' and project servers 'Prod' and 'Prod (project level)',
          // the first candidate is taken, so the loop moves on and settles on 'Prod (project
          // level) (1)'.
          int i = 1;
          String serverNameBase = server.getName() + " (project level)";
          String serverName = serverNameBase;
          
          while (globalServerNames.contains(serverName) || projectServerNames.contains(serverName)) {
            serverName = serverNameBase + " (" + (i) + ")";
            i++;
          }
          
          server.setName(serverName);
        }
        // Draws ids until one is unused by global servers and earlier servers. The credentials are
        // copied after each draw, so they follow the server to its final id.
        while (globalServerIds.contains(server.getId()) || previousProjectServerIds.contains(server.getId())) {
          server.setId(WebServerConfig.getNextId());
          WebDeploymentCredentialHelper.copyServerCredentials(oldServer, server);
        }
        
        oldToNew.put(oldServer, server);
        // Records the new name so that later renames in this pass avoid it.
        projectServerNames.add(server.getName());
      }
      // Runs for every server, including ones that did not collide.
      previousProjectServerIds.add(server.getId());
    }

    // Writes back only when something changed; PublishConfig receives the old-to-new mapping
    // together with the patched list.
    if (!oldToNew.isEmpty()) {
      setServers(servers);
      PublishConfig.getInstance(project).notifyServersPatched(oldToNew, servers);
    }
  }

  @Override
  public List<WebServerConfig> getServers(boolean remoteOnly) {
    // remoteOnly builds a new list, project servers first, keeping only those for which
    // needsTransfer is true.
    if (remoteOnly) {
      List<WebServerConfig> result = new ArrayList<>();
      if (myProjectManager != null) {
        addServers(remoteOnly, result, myProjectManager.myState.servers);
      }
      addServers(remoteOnly, result, myAppManager.myState.servers);
      return result;
    } else {
      if (myProjectManager == null) {
        return Collections.unmodifiableList(myAppManager.myState.servers);
      }
      // Returns a view rather than a copy, so later changes to either store show through it.
      return new UnmodifiableWrapper(myProjectManager.myState.servers, myAppManager.myState.servers);
    }
  }

  private static void addServers(boolean remoteOnly, List<WebServerConfig> result, List<WebServerConfig> servers) {
    if (remoteOnly) {
      for (WebServerConfig server : servers) {
        if (server.needsTransfer()) {
          result.add(server);
        }
      }
    }
    else {
      result.addAll(servers);
    }
  }

  @Override
  public boolean hasServers(boolean remoteOnly) {
    if (myProjectManager != null) {
      // The project store is checked first; a hit there skips the app store.
      if (hasServers(myProjectManager.myState.servers, remoteOnly)) {
        return true;
      }
    }
    return hasServers(myAppManager.myState.servers, remoteOnly);
  }

  private static boolean hasServers(List<WebServerConfig> servers, boolean remoteOnly) {
    for (WebServerConfig server : servers) {
      // With remoteOnly false, any server counts, so this returns true exactly when the list is
      // non-empty.
      if (!remoteOnly || server.needsTransfer()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void setServers(@NotNull List<WebServerConfig> servers) {
    // Previous servers by id from both stores. An app entry overwrites a project entry with the
    // same id.
    Map<String, WebServerConfig> oldServers = new THashMap<>();
    if (myProjectManager != null) {
      for (WebServerConfig server : myProjectManager.myState.servers) {
        oldServers.put(server.getId(), server);
      }
      myProjectManager.myState.servers.clear();
    }
    for (WebServerConfig server : myAppManager.myState.servers) {
      oldServers.put(server.getId(), server);
    }
    myAppManager.myState.servers.clear();
    myAppManager.resetReauthCache();
    for (WebServerConfig server : servers) {
      if (server.isProjectLevel()) {
        assert myProjectManager != null;
        // The stores hold clones, never the caller's own objects.
        myProjectManager.myState.servers.add(server.clone());
      }
      else {
        myAppManager.myState.servers.add(server.clone());
      }
    }

    // An id not seen before counts as a new server. A known id whose flag flipped counts as a
    // switch. Example: a global server saved again as project-level with the same id triggers
    // switchServerToProjectLevel.
    for (WebServerConfig server : servers) {
      WebServerConfig oldServer = oldServers.get(server.getId());
      if (oldServer == null) {
        String suffix = server.isProjectLevel() ? "Project" : "IDE";
        String key = "deploymentServerSettingsUI.visibility.new" + suffix + "LevelServer";
        FUSApplicationUsageTrigger.getInstance().trigger(ServerSettingsUsageTriggerCollector.class, key);
      }
      else if (oldServer.isProjectLevel() != server.isProjectLevel()) {
        String suffix = server.isProjectLevel() ? "Project" : "IDE";
        String key = "deploymentServerSettingsUI.visibility.switchServerTo" + suffix + "Level";
        FUSApplicationUsageTrigger.getInstance().trigger(ServerSettingsUsageTriggerCollector.class, key);
      }
    }

    // Gets the new list together with the old id map built before the stores were cleared.
    WebServersPasswordHelper.updateData(servers, oldServers);
  }

  @Override
  @NotNull
  public SftpAdvancedOptions getSftpAdvancedOptions() {
    return myAppManager.getSftpAdvancedOptions();
  }

  @Override
  public void setSftpAdvancedOptions(@NotNull SftpAdvancedOptions options) {
    myAppManager.setSftpAdvancedOptions(options);
  }

  @Override
  public void addServer(WebServerConfig newServer) {
    // Adding a project-level server without a project store fails here when assertions are
    // enabled.
    assert myProjectManager != null || !newServer.isProjectLevel();
    if (newServer.isProjectLevel()) {
      myProjectManager.myState.servers.add(newServer.clone());
    }
    else {
      myAppManager.myState.servers.add(newServer.clone());
    }
    // Publishes the change event synchronously on the application message bus after storing the
    // clone.
    ApplicationManager.getApplication().getMessageBus().syncPublisher(WebDeploymentTopics.DEPLOYMENT_CONFIG).deploymentConfigChanged();
  }

  @Override
  public WebServerConfig moveServer(WebServerConfig config) {
    LOG.assertTrue(myProjectManager != null);//This is project manager method
    if (config.isProjectLevel()) {
      // Removed by equality from its current store, then the flag is flipped and the server is
      // re-added through addServer. The caller gets back its own object, not the stored clone.
      boolean remove = myProjectManager.myState.servers.remove(config);
      LOG.assertTrue(remove, "Can't find server '" + config.getName() + "'");
      config.setIsProjectLevel(false);
      addServer(config);
    }
    else {
      boolean remove = myAppManager.myState.servers.remove(config);
      LOG.assertTrue(remove, "Can't find server '" + config.getName() + "'");
      config.setIsProjectLevel(true);
      addServer(config);
    }
    return config;
  }

  @NotNull
  public static List<WebServerConfig> getServersFromAllOpenProjects(boolean remoteOnly) {
    List<WebServerConfig> result = new ArrayList<>();
    addServers(remoteOnly, result, WebServersConfigManagerBaseImpl.App.getInstance().myState.servers);
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      addServers(remoteOnly, result, WebServersConfigManagerBaseImpl.Project.getInstance(project).myState.servers);
    }
    return result;
  }

  /**
   * Read-only concatenation of two lists. Indices below the first list's size map to the first
   * list; the rest map to the second. Example: with sizes 2 and 3, get(3) returns the second
   * list's element 1. The add, set and remove methods inherited from AbstractList throw
   * UnsupportedOperationException.
   */
  private static class UnmodifiableWrapper extends AbstractList<WebServerConfig> {
    private final List<WebServerConfig> myFirstList;
    private final List<WebServerConfig> mySecondList;

    public UnmodifiableWrapper(List<WebServerConfig> servers1, List<WebServerConfig> servers2) {
      myFirstList = servers1;
      mySecondList = servers2;
    }

    @Override
    public WebServerConfig get(int index) {
      if (index < 0) {
        throw new IndexOutOfBoundsException("Negative index " + index);
      }
      if (index < myFirstList.size()) {
        return myFirstList.get(index);
      }
      if (index < myFirstList.size() + mySecondList.size()) {
        return mySecondList.get(index - myFirstList.size());
      }
      throw new IndexOutOfBoundsException("Too large index " + index + " for size " + size());
    }

    @Override
    public int size() {
      return myFirstList.size() + mySecondList.size();
    }
  }

  @Deprecated
  @NotNull
  static Map<String, WebServerConfig> collectUnpatchedServers(@Nullable Project project) {
    // Stored servers by id without any collision handling. A project entry overwrites an app entry
    // with the same id.
    Map<String, WebServerConfig> result = new HashMap<>();
    WebServersConfigManagerBaseImpl.App appService = WebServersConfigManagerBaseImpl.App.getInstance();
    for (WebServerConfig server : appService.myState.servers) {
      result.put(server.getId(), server);
    }
    if (project != null && !project.isDefault()) {
      WebServersConfigManagerBaseImpl.Project projectService = WebServersConfigManagerBaseImpl.Project.getInstance(project);
      for (WebServerConfig server : projectService.myState.servers) {
        result.put(server.getId(), server);
      }
    }
    return result;
  }
}
