/*
 * Reaches the files of a Docker container. Local paths are mapped through the volume path
 * mappings, and files are copied into or deleted inside the container. The container is given
 * later through setContainer, so getRemotePath works from the start, while copy and delete fail
 * with an IOException until a container is set.
 */
package com.jetbrains.nodejs.remote.docker;

import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.javascript.nodejs.NodeFileTransfer;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.nodejs.run.NodeJsRunConfiguration;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;

/** Reaches the files of a Docker run's container: local paths through the volume mappings, copies once the container runs. */
final class DockerFileTransfer implements NodeFileTransfer {
  private final PathMappingSettings myMappings;
  /**
   * Stays null until setContainer is called.
   */
  private RemoteDockerRuntime myContainer;

  DockerFileTransfer(@NotNull DockerCredentialsHolder credentials, @NotNull NodeJsRunConfiguration configuration, @NotNull PathMappingSettings mappings) {
    myMappings = mappings;
  }

  void setContainer(@NotNull RemoteDockerRuntime container) {
    myContainer = container;
  }

  @Override
  public String getRemotePath(String localPath) {
    // A path that no volume mapping covers stays as it is.
    return myMappings.canReplaceLocal(localPath) ? myMappings.convertToRemote(localPath) : localPath;
  }

  @Override
  public String copyToRemoteTmpFile(String remoteFolder, String name, String content) throws IOException {
    // Joined with '/', so /tmp and a.js give /tmp/a.js inside the container.
    String remotePath = remoteFolder + "/" + name;
    container().copyToContainer(remotePath, content);
    return remotePath;
  }

  @Override
  public void deleteRemote(String remotePath) throws IOException {
    container().deleteInContainer(remotePath);
  }

  private RemoteDockerRuntime container() throws IOException {
    // A copy or delete asked for before the container is set fails here as an IOException, not as
    // a null reference.
    if (myContainer == null) {
      throw new IOException("The container has not started");
    }
    return myContainer;
  }
}
