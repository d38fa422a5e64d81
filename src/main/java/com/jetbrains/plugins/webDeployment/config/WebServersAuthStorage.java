/*
 * Fills in a missing authentication type in each server's transfer settings. The IDE level uses
 * one shared instance, and the project level gets a new instance on every call.
 */
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.remote.AuthType;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/** Sets up how servers of one level (the IDE's or a project's) log in, for servers saved without it. */
public abstract class WebServersAuthStorage {
  public void initServerAuthIfNeeded(@NotNull List<WebServerConfig> servers) {
    for (WebServerConfig server : servers) {
      FileTransferConfig config = server.getFileTransferConfig();
      if (config.authType == null) {
        // A server with no private key file is taken to log in by password, and one with a key
        // file by key pair. Servers that already have a type keep it.
        config.authType = config.privateKeyFile == null ? AuthType.PASSWORD : AuthType.KEY_PAIR;
      }
    }
  }

  public static final class AppInstance extends WebServersAuthStorage {
    private static final AppInstance INSTANCE = new AppInstance();

    public static AppInstance getInstance() {
      return INSTANCE;
    }
  }

  public static final class ProjectInstance extends WebServersAuthStorage {
    public static ProjectInstance getInstance(@NotNull com.intellij.openapi.project.Project project) {
      return new ProjectInstance();
    }
  }
}
