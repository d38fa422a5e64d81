package com.jetbrains.plugins.webDeployment.config;

import org.jetbrains.annotations.NotNull;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Keeps the password safe in step with the server list. */
public final class WebServersPasswordHelper {
  private WebServersPasswordHelper() {
  }

  /** The logins of servers that are gone from the list are erased from the safe. */
  public static void updateData(@NotNull List<WebServerConfig> servers, @NotNull Map<String, WebServerConfig> oldServers) {
    // Only the map's keys are compared, so a server whose id changed has the login under its old
    // id erased. Servers still in the list keep theirs.
    Set<String> ids = new HashSet<>();
    for (WebServerConfig server : servers) {
      ids.add(server.getId());
    }
    for (String oldId : oldServers.keySet()) {
      if (!ids.contains(oldId)) {
        WebDeploymentCredentialHelper.eraseCredentials(oldId);
      }
    }
  }
}
