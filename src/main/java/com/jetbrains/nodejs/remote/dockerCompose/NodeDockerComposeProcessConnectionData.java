package com.jetbrains.nodejs.remote.dockerCompose;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.remote.DockerComposeCredentialsHolder;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.jetbrains.nodejs.remote.docker.NodeJSDockerUtil;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.Map;

/** What a Docker Compose interpreter's process is run with: the Docker server, the compose files, the service and its project folder. */
final class NodeDockerComposeProcessConnectionData {
  private final DockerComposeCredentialsHolder myCredentials;

  /**
   * Every getter below reads from the compose credentials given here, so this object follows their
   * current values.
   */
  NodeDockerComposeProcessConnectionData(@NotNull RemoteSdkAdditionalData<?> commonCredentials, @NotNull DockerComposeCredentialsHolder credentials) {
    myCredentials = credentials;
  }

  /**
   * The account is looked up by the name the credentials store, each time this is called.
   */
  DockerCloudConfiguration getAccount() {
    return NodeJSDockerUtil.getAccount(myCredentials.getAccountName());
  }

  /**
   * The compose files come back as the credentials hold them, in the same list order.
   */
  List<String> getComposeFilePaths() {
    return myCredentials.getComposeFilePaths();
  }

  String getComposeServiceName() {
    return myCredentials.getComposeServiceName();
  }

  /** The environment of docker-compose itself: the one it inherits. */
  Map<String, String> getEnvs() {
    return Map.of();
  }

  String getRemoteProjectPath() {
    return myCredentials.getRemoteProjectPath();
  }
}
