// Stands in for the host IDE's API: gives the SSH credentials of a remote interpreter's connection.
package com.intellij.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;

import java.util.function.Consumer;

public interface RemoteSdkCredentialsProducer {
  RemoteCredentials getRemoteCredentials(Project project, boolean allowSynchronousInteraction) throws InterruptedException, ExecutionException;

  void produceRemoteCredentials(Project project, boolean allowSynchronousInteraction, Consumer<RemoteCredentials> consumer);
}
