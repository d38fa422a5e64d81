package com.jetbrains.nodejs.remote.dockerCompose;

import com.intellij.javascript.nodejs.NodeFileTransfer;

import java.io.IOException;

/**
 * The files of a Docker Compose service: the service maps the command line's local paths itself (through its volumes), and files
 * reach it only through its volumes.
 */
final class DockerComposeFileTransfer implements NodeFileTransfer {
  @Override
  public String getRemotePath(String localPath) {
    // The path is returned unchanged; any translation is left to the service.
    return localPath;
  }

  @Override
  public String copyToRemoteTmpFile(String remoteFolder, String name, String content) throws IOException {
    // This always fails, so callers cannot copy temp files to a Compose service.
    throw new IOException("Files reach a Docker Compose service only through its volumes");
  }

  @Override
  public void deleteRemote(String remotePath) throws IOException {
    throw new IOException("Files reach a Docker Compose service only through its volumes");
  }
}
