/*
 * Declares the project service that holds the deployment servers and the IDE's SFTP options.
 * Implementations provide the storage and filtering, and findServer works on top of getServers.
 */
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.plugins.webDeployment.config.sftp.SftpAdvancedOptions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/** The deployment servers a project sees: its own and the IDE's. */
public abstract class WebServersConfigManager {
  public static WebServersConfigManager getInstance(@NotNull Project project) {
    return project.getService(WebServersConfigManager.class);
  }

  public abstract List<WebServerConfig> getServers(boolean remoteOnly);

  public abstract boolean hasServers(boolean remoteOnly);

  public abstract void setServers(@NotNull List<WebServerConfig> servers);

  @NotNull
  public abstract SftpAdvancedOptions getSftpAdvancedOptions();

  public abstract void setSftpAdvancedOptions(@NotNull SftpAdvancedOptions options);

  public abstract void addServer(WebServerConfig newServer);

  public abstract WebServerConfig moveServer(WebServerConfig config);

  @Nullable
  public WebServerConfig findServer(@Nullable String id) {
    // Passing false searches every server, not just remote ones. StringUtil.equals treats two
    // nulls as equal, so a null id matches a server whose id is null.
    for (WebServerConfig server : getServers(false)) {
      if (StringUtil.equals(server.getId(), id)) {
        return server;
      }
    }
    // No server in the list has this id.
    return null;
  }
}
