/*
 * Gives a run access to a remote interpreter's files. getRemotePath maps local paths through the
 * path mappings. Each copy or delete prepares a fresh target environment from the request, does
 * one upload or delete in it and shuts it down. Execution failures come back as the IOException
 * that the file transfer methods declare.
 */
package com.jetbrains.nodejs.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.target.TargetEnvironment;
import com.intellij.execution.target.TargetEnvironmentRequest;
import com.intellij.javascript.nodejs.NodeFileTransfer;
import com.intellij.util.PathMapper;
import com.intellij.util.ThrowableConsumer;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;

/** Reaches the files of a remote interpreter's machine: local paths through the interpreter's mappings, copies through its target. */
final class NodeRemoteTransferImpl implements NodeFileTransfer {
  private final TargetEnvironmentRequest myRequest;
  private final PathMapper myMappings;

  NodeRemoteTransferImpl(@NotNull TargetEnvironmentRequest request, @NotNull PathMapper mappings) {
    myRequest = request;
    myMappings = mappings;
  }

  @Override
  public String getRemotePath(String localPath) {
    // A path that no mapping covers comes back unchanged, so it reaches the remote command as
    // given.
    return myMappings.canReplaceLocal(localPath) ? myMappings.convertToRemote(localPath) : localPath;
  }

  @Override
  public String copyToRemoteTmpFile(String remoteFolder, String name, String content) throws IOException {
    // Joined with '/', so /tmp and a.js give /tmp/a.js, and a folder ending in '/' gives a doubled
    // slash.
    String remotePath = remoteFolder + "/" + name;
    onTarget(environment -> environment.upload(remotePath, content));
    return remotePath;
  }

  @Override
  public void deleteRemote(String remotePath) throws IOException {
    onTarget(environment -> environment.delete(remotePath));
  }

  /** Does the work in an environment prepared on the target, and shuts the environment down after it. */
  private void onTarget(@NotNull ThrowableConsumer<TargetEnvironment, ExecutionException> work) throws IOException {
    try {
      TargetEnvironment environment = myRequest.prepareEnvironment();
      try {
        work.consume(environment);
      }
      finally {
        // Runs even when the work throws, so an environment that was prepared is never left
        // running.
        environment.shutdown();
      }
    }
    catch (ExecutionException e) {
      // The cause is kept, so callers that catch IOException still see the target's failure.
      throw new IOException(e.getMessage(), e);
    }
  }
}
