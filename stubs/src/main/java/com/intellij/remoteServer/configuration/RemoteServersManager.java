// Stands in for the host IDE's API: the configured remote servers: one Docker server named "Docker", at the address that DOCKER_HOST
// (system property docker.host) gives, else the local daemon's socket.
package com.intellij.remoteServer.configuration;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;

public final class RemoteServersManager {
  private static final RemoteServersManager INSTANCE = new RemoteServersManager();

  public static RemoteServersManager getInstance() {
    return INSTANCE;
  }

  @SuppressWarnings("unchecked")
  public <C> RemoteServer<C> findByName(String name, Object type) {
    // Only a server named Docker exists in this stub; IntelliJ searches the remote servers the
    // user configured.
    if (type == DockerCloudType.getInstance() && "Docker".equals(name)) {
      String apiUrl = System.getProperty("docker.host", System.getenv().getOrDefault("DOCKER_HOST", "unix:///var/run/docker.sock"));
      return (RemoteServer<C>)new RemoteServer<>(name, new DockerCloudConfiguration(apiUrl));
    }
    return null;
  }
}
