/*
 * Turns a remote interpreter's stored connection into host, port and user. An SSH connection is
 * used as it is; a saved SSH configuration or an SFTP deployment server is looked up in the
 * project and copied into a new holder. The asynchronous variant reports failure as null instead
 * of throwing.
 */
package com.jetbrains.plugins.remotesdk;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteConnectionCredentialsWrapper;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteCredentialsHolder;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remote.ext.CredentialsCase;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.config.unified.SshConfigManager;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;

import java.util.function.Consumer;

/**
 * The SSH credentials a remote interpreter's connection gives: an SSH host's own, those of the saved SSH configuration it names, or
 * those of the SFTP deployment server it names.
 */
public final class RemoteCredentialsProducer {
  private final RemoteConnectionCredentialsWrapper myCredentials;

  public RemoteCredentialsProducer(RemoteConnectionCredentialsWrapper credentials) {
    myCredentials = credentials;
  }

  public RemoteCredentials getRemoteCredentials(Project project, boolean allowSynchronousInteraction) throws ExecutionException {
    // A one-element array, because lambdas cannot assign a local variable; whichever case runs
    // leaves its answer here.
    RemoteCredentialsHolder[] result = new RemoteCredentialsHolder[1];
    myCredentials.switchType(CredentialsCase.create(SshCredentialsType.getInstance(), credentials -> result[0] = credentials),
                             CredentialsCase.create(SshConfigCredentialsType.getInstance(), credentials -> {
                               // Without a project there is nothing to look the configuration up
                               // in, so the result stays null and the method throws below.
                               SshConfig config = project == null ? null : SshConfigManager.getInstance(project).findConfig(credentials.getSshId());
                               if (config != null) {
                                 result[0] = new RemoteCredentialsHolder();
                                 result[0].setHost(config.getHost());
                                 result[0].setPort(config.getPort());
                                 result[0].setUserName(config.getUsername());
                               }
                             }),
                             CredentialsCase.create(WebDeploymentCredentialsType.getInstance(), credentials -> {
                               WebServerConfig server = project == null ? null : WebServersConfigManager.getInstance(project).findServer(credentials.getWebServerConfigId());
                               // Deployment servers reached by any access type other than SFTP
                               // give no SSH credentials.
                               if (server != null && server.getAccessType() == AccessType.SFTP) {
                                 result[0] = new RemoteCredentialsHolder();
                                 result[0].setHost(server.getFileTransferConfig().host);
                                 result[0].setPort(server.getFileTransferConfig().port);
                                 result[0].setUserName(server.getFileTransferConfig().userName);
                               }
                             }));
    // Reached when a lookup found nothing or no case matched the connection's type.
    if (result[0] == null) {
      throw new RemoteSdkException("No SSH credentials for " + myCredentials.getId());
    }
    return result[0];
  }

  public void produceRemoteCredentials(Project project, boolean allowSynchronousInteraction, Consumer<RemoteCredentials> consumer) {
    try {
      consumer.accept(getRemoteCredentials(project, allowSynchronousInteraction));
    }
    catch (ExecutionException e) {
      // Failure is reported as null, so the consumer must handle a null value.
      consumer.accept(null);
    }
  }
}
