/*
 * Persists the project's deployment settings as one Data object in deployment.xml and gives typed
 * access to it. Settings for each server live in a list of ServerData entries keyed by server id,
 * created on first write and looked up by linear search. The lookup methods pick the mapping with
 * the longest matching local or deployment path, after first checking the excluded paths unless
 * told to skip them. Setters and clone copy mappings and exclusions, so stored lists never share
 * objects with a caller's list.
 */
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The project's deployment settings: the default server, each server's path mappings and excluded paths, and the options of
 * automatic upload and of the remote change notifier.
 */
@State(name = "PublishConfigData", storages = @Storage("deployment.xml"))
public class PublishConfig implements PersistentStateComponent<PublishConfig.Data>, Cloneable {
  public enum AutoUploadState {
    ALWAYS, ON_EXPLICIT_SAVE, NEVER
  }

  /** How much the File Transfer console tells, from errors only to every detail. */
  public enum TraceLevel {
    ERRORS, GENERAL, DETAILS
  }

  /** How a file on a server is compared with what was uploaded last. */
  public enum PromptOnRemoteOverwrite {
    NONE, CHECK_TIMESTAMP, CHECK_CONTENT
  }

  /**
   * One entry per server id is expected, since writes go through getOrCreateServerData.
   */
  public static class ServerData {
    public String serverId;
    public List<DeploymentPathMapping> mappings = new ArrayList<>();
    public List<ExcludedPath> excludedPaths = new ArrayList<>();
  }

  /**
   * This object is what the platform serializes, so its fields stay public with simple types and
   * defaults.
   */
  public static class Data {
    public String defaultServerId;
    public String defaultServerName;
    public List<ServerData> servers = new ArrayList<>();
    public AutoUploadState autoUpload = AutoUploadState.NEVER;
    public boolean autoUploadExternalChanges;
    public boolean notifyRemoteChanges;
    public PromptOnRemoteOverwrite promptOnRemoteOverwrite = PromptOnRemoteOverwrite.CHECK_TIMESTAMP;
    public TraceLevel traceLevel = TraceLevel.GENERAL;
  }

  private final Project myProject;
  /**
   * Replaced as a whole by loadState, and getState hands out this same object, so the setters
   * change persisted state directly.
   */
  private Data myData = new Data();

  public PublishConfig(Project project) {
    myProject = project;
  }

  public static PublishConfig getInstance(@NotNull Project project) {
    return project.getService(PublishConfig.class);
  }

  @Override
  public Data getState() {
    return myData;
  }

  @Override
  public void loadState(@NotNull Data state) {
    myData = state;
  }

  public Pair<String, String> getDefaultServerIdAndName() {
    return Pair.create(myData.defaultServerId, myData.defaultServerName);
  }

  public void setDefaultServer(@Nullable String id, @Nullable String name) {
    myData.defaultServerId = id;
    myData.defaultServerName = name;
  }

  @Nullable
  public WebServerConfig findDefaultServer() {
    // A null id returns null without a lookup; a set id can still give null when no server with
    // that id is found.
    return myData.defaultServerId == null ? null : WebServersConfigManager.getInstance(myProject).findServer(myData.defaultServerId);
  }

  public AutoUploadState getAutoUploadState() {
    return myData.autoUpload;
  }

  public void setAutoUploadState(AutoUploadState state) {
    myData.autoUpload = state;
  }

  public boolean isAutoUploadExternalChanges() {
    return myData.autoUploadExternalChanges;
  }

  public void setAutoUploadExternalChanges(boolean value) {
    myData.autoUploadExternalChanges = value;
  }

  public boolean isNotifyRemoteChanges() {
    return myData.notifyRemoteChanges;
  }

  public void setNotifyRemoteChanges(boolean value) {
    myData.notifyRemoteChanges = value;
  }

  public PromptOnRemoteOverwrite getPromptOnRemoteOverwrite() {
    return myData.promptOnRemoteOverwrite;
  }

  public void setPromptOnRemoteOverwrite(PromptOnRemoteOverwrite value) {
    myData.promptOnRemoteOverwrite = value;
  }

  public TraceLevel getTraceLevel() {
    return myData.traceLevel;
  }

  @Nullable
  private ServerData findServerData(@Nullable String serverId) {
    for (ServerData data : myData.servers) {
      // StringUtil.equals treats two nulls as equal, so a null server id works as a key.
      if (StringUtil.equals(data.serverId, serverId)) {
        return data;
      }
    }
    return null;
  }

  @NotNull
  private ServerData getOrCreateServerData(@Nullable String serverId) {
    ServerData data = findServerData(serverId);
    if (data == null) {
      data = new ServerData();
      data.serverId = serverId;
      myData.servers.add(data);
    }
    return data;
  }

  @NotNull
  public List<DeploymentPathMapping> getPathMappings(@Nullable String serverId) {
    ServerData data = findServerData(serverId);
    // A server with no entry gets a fresh list that is not stored, so adding to it has no effect,
    // while a known server returns its live list.
    return data == null ? new ArrayList<>() : data.mappings;
  }

  public void setPathMappings(@Nullable String serverId, @NotNull List<DeploymentPathMapping> mappings) {
    // The mappings are cloned and any with an empty local path is dropped before storing.
    getOrCreateServerData(serverId).mappings = cloneMappings(mappings, true);
  }

  @NotNull
  public List<ExcludedPath> getExcludedPaths(@Nullable String serverId) {
    ServerData data = findServerData(serverId);
    return data == null ? new ArrayList<>() : data.excludedPaths;
  }

  public void setExcludedPaths(@Nullable String serverId, @NotNull List<ExcludedPath> excludedPaths) {
    getOrCreateServerData(serverId).excludedPaths = cloneExcludedPaths(excludedPaths);
  }

  /** Drops the mappings and excluded paths of servers that are no longer in the list. */
  public void retainServers(@NotNull List<String> serverIds) {
    // An entry with a null id is dropped too, unless the list holds null.
    myData.servers.removeIf(data -> !serverIds.contains(data.serverId));
  }

  public Pair<DeploymentPathMapping, Boolean> getNearestMappingForLocal(@NotNull String localPath, boolean ignoreExcludedPaths,
                                                                     boolean needsDeployPath, boolean needsWebPath,
                                                                     @NotNull Deployable server) {
    return getNearestMappingForLocal(localPath, ignoreExcludedPaths, needsDeployPath, needsWebPath, server.getServerConfig());
  }

  /**
   * The mapping with the longest local folder holding the path. Its second part tells whether the path was left out because
   * it lies under a local excluded path.
   */
  public Pair<DeploymentPathMapping, Boolean> getNearestMappingForLocal(@NotNull String localPath, boolean ignoreExcludedPaths,
                                                                     boolean needsDeployPath, boolean needsWebPath,
                                                                     @NotNull WebServerConfig server) {
    // Exclusions win: any local excluded path over localPath returns (null, TRUE) before a mapping
    // is looked at.
    if (!ignoreExcludedPaths) {
      for (ExcludedPath excludedPath : getExcludedPaths(server.getId())) {
        if (excludedPath.isParentForLocalPath(localPath)) {
          return Pair.create(null, Boolean.TRUE);
        }
      }
    }
    DeploymentPathMapping result = null;
    for (DeploymentPathMapping mapping : getPathMappings(server.getId())) {
      // Mappings missing a deployment path or web path that the caller needs are skipped.
      if ((needsDeployPath && StringUtil.isEmpty(mapping.getDeployPath())) || (needsWebPath && StringUtil.isEmpty(mapping.getWebPath()))) {
        continue;
      }
      // The longest local folder wins and ties keep the earlier mapping: with /p and /p/web, the
      // path /p/web/a.js picks /p/web.
      if (mapping.isUnderLocalPath(localPath) && (result == null || mapping.getLocalPath().length() > result.getLocalPath().length())) {
        result = mapping;
      }
    }
    // A null result with FALSE means no mapping covers the path, as opposed to the path being
    // excluded.
    return Pair.create(result, Boolean.FALSE);
  }

  public Pair<DeploymentPathMapping, Boolean> getNearestMappingDeploy2Local(@NotNull FileObject remoteFile, boolean needsWebPath,
                                                                         @NotNull Deployable server) {
    return getNearestMappingDeploy2Local(remoteFile, needsWebPath, server, false);
  }

  /**
   * The mapping with the longest deployment path holding the item on the server. Its second part tells whether the item was left
   * out because it lies under an excluded path on the server.
   */
  public Pair<DeploymentPathMapping, Boolean> getNearestMappingDeploy2Local(@NotNull FileObject remoteFile, boolean needsWebPath,
                                                                         @NotNull Deployable server, boolean ignoreExcludedPaths) {
    // The server item's name is turned into a path that can be compared with mapping deployment
    // paths.
    WebServerConfig.RemotePath remotePath = DeploymentPathUtils.getRemotePath(remoteFile.getName(), server);
    if (!ignoreExcludedPaths && isRemotePathExcluded(remotePath, server.getServerConfig(), this)) {
      return Pair.create(null, Boolean.TRUE);
    }
    DeploymentPathMapping result = null;
    for (DeploymentPathMapping mapping : getPathMappings(server.getId())) {
      // A mapping is usable here only with both a local and a deployment path, because it maps
      // back to a local file.
      if (StringUtil.isEmpty(mapping.getLocalPath()) || StringUtil.isEmpty(mapping.getDeployPath()) ||
          (needsWebPath && StringUtil.isEmpty(mapping.getWebPath()))) {
        continue;
      }
      // The longest deployment path wins: with "site" and "site/api", the path /site/api/x picks
      // "site/api".
      if (mapping.isUnderDeployPath(remotePath) && (result == null || mapping.getDeployPath().length() > result.getDeployPath().length())) {
        result = mapping;
      }
    }
    return Pair.create(result, Boolean.FALSE);
  }

  /** The mappings whose deployment path lies strictly under the item on the server. */
  public Pair<List<DeploymentPathMapping>, Boolean> getChildMappingsDeploy2Local(@NotNull FileObject remoteFile, @NotNull Deployable server) {
    WebServerConfig.RemotePath remotePath = DeploymentPathUtils.getRemotePath(remoteFile.getName(), server);
    List<DeploymentPathMapping> result = new ArrayList<>();
    for (DeploymentPathMapping mapping : getPathMappings(server.getId())) {
      // A leading "/" is added, and equality is excluded so only strictly deeper mappings count:
      // for /site, "site/api" is included and "site" is not. The second part of the result is
      // always FALSE.
      String deployPath = DeploymentPathUtils.join("/", mapping.getDeployPath());
      if (!StringUtil.isEmpty(mapping.getDeployPath()) && !deployPath.equals(remotePath.path) &&
          DeploymentPathUtils.isAncestor(remotePath.path, deployPath)) {
        result.add(mapping);
      }
    }
    return Pair.create(result, Boolean.FALSE);
  }

  public static boolean isRemotePathExcluded(@NotNull WebServerConfig.RemotePath remotePath, @NotNull WebServerConfig server,
                                             @NotNull PublishConfig config) {
    // The config is wrapped so that each ExcludedPath can be asked about the server path.
    Deployable deployable = Deployable.create(server);
    for (ExcludedPath excludedPath : config.getExcludedPaths(server.getId())) {
      if (excludedPath.isParentForRemotePath(remotePath, deployable)) {
        return true;
      }
    }
    return false;
  }

  public static List<DeploymentPathMapping> cloneMappings(@Nullable List<DeploymentPathMapping> mappings, boolean skipEmpty) {
    List<DeploymentPathMapping> result = new ArrayList<>();
    if (mappings != null) {
      for (DeploymentPathMapping mapping : mappings) {
        // With skipEmpty set, mappings whose local path is empty are left out of the copy.
        if (!skipEmpty || !StringUtil.isEmpty(mapping.getLocalPath())) {
          result.add(mapping.clone());
        }
      }
    }
    return result;
  }

  public static List<ExcludedPath> cloneExcludedPaths(@Nullable List<ExcludedPath> paths) {
    List<ExcludedPath> result = new ArrayList<>();
    if (paths != null) {
      for (ExcludedPath path : paths) {
        result.add(path.clone());
      }
    }
    return result;
  }

  /** After servers got new ids or names, their settings here follow them. */
  public void notifyServersPatched(@NotNull Map<WebServerConfig, WebServerConfig> oldToNew, @NotNull List<WebServerConfig> servers) {
    for (Map.Entry<WebServerConfig, WebServerConfig> entry : oldToNew.entrySet()) {
      String oldId = entry.getKey().getId();
      WebServerConfig newServer = entry.getValue();
      // Only the first entry with the old id is renamed, and the break stops the search.
      for (ServerData data : myData.servers) {
        if (StringUtil.equals(data.serverId, oldId)) {
          data.serverId = newServer.getId();
          break;
        }
      }
      // The default server follows the rename and takes the new server's id and name together.
      if (StringUtil.equals(myData.defaultServerId, oldId)) {
        setDefaultServer(newServer.getId(), newServer.getName());
      }
    }
  }

  @Override
  public PublishConfig clone() {
    // The copy starts from a fresh Data, copies the simple fields, then rebuilds each server
    // through the setters, which clone the lists and drop empty-local mappings; setPathMappings
    // creates the entry that setExcludedPaths then finds.
    PublishConfig clone = new PublishConfig(myProject);
    Data data = clone.myData;
    data.defaultServerId = myData.defaultServerId;
    data.defaultServerName = myData.defaultServerName;
    data.autoUpload = myData.autoUpload;
    data.autoUploadExternalChanges = myData.autoUploadExternalChanges;
    data.notifyRemoteChanges = myData.notifyRemoteChanges;
    data.promptOnRemoteOverwrite = myData.promptOnRemoteOverwrite;
    data.traceLevel = myData.traceLevel;
    for (ServerData serverData : myData.servers) {
      clone.setPathMappings(serverData.serverId, serverData.mappings);
      clone.setExcludedPaths(serverData.serverId, serverData.excludedPaths);
    }
    return clone;
  }
}
