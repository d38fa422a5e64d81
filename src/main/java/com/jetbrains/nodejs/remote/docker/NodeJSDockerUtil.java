package com.jetbrains.nodejs.remote.docker;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.openapi.util.Key;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The run configuration's Docker options and the Docker server that a Docker interpreter names. */
public final class NodeJSDockerUtil {
  /** The configuration builds its own image ("Auto configure"): packages from package.json installed, sources in a volume. */
  public static final Key<Boolean> GENERATE_IMAGE = Key.create("docker-auto-configure");

  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private NodeJSDockerUtil() {
  }

  /**
   * Looks the server up by the account name in the credentials.
   */
  public static @Nullable DockerCloudConfiguration getAccount(@NotNull DockerCredentialsHolder credentials) {
    return getAccount(credentials.getAccountName());
  }

  /** The configuration of the Docker server with the name; null when there is none. */
  public static @Nullable DockerCloudConfiguration getAccount(@Nullable String accountName) {
    // Only Docker servers are searched, so a server of another type with the same name is not
    // returned.
    RemoteServer<DockerCloudConfiguration> server = RemoteServersManager.getInstance().findByName(accountName, DockerCloudType.getInstance());
    return server == null ? null : server.getConfiguration();
  }
}
