/*
 * Helpers for deployment transfers. They build readable failure messages from exception chains and
 * mark a server for a fresh login when a failure looks like an authentication problem. They also
 * resolve remote paths on an open connection. Another opens a test connection under a modal
 * progress and reports the path of the connection's root folder, releasing the connection
 * afterwards.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ssh.interaction.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManagerBaseImpl;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnectionManager;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Component;

public final class PublishUtils {
  private PublishUtils() {
  }

  public static boolean needsTransfer(@NotNull AccessType accessType) {
    return accessType.needsTransfer();
  }

  /** The message of the failure; with its causes, the message of each cause that says more is added. */
  public static String getMessage(@NotNull Exception e, boolean withCauses) {
    // Starts from the exception's own message, or its simple class name when the message is null.
    StringBuilder result = new StringBuilder(StringUtil.notNullize(e.getMessage(), e.getClass().getSimpleName()));
    // Walks the cause chain only when withCauses is set. For example, "Upload failed" caused by
    // "Connection refused" gives "Upload failed: Connection refused".
    for (Throwable cause = e.getCause(); withCauses && cause != null && cause != cause.getCause(); cause = cause.getCause()) {
      String message = cause.getMessage();
      // Empty messages and messages already in the text are skipped, so a wrapper that repeats its
      // cause adds nothing twice.
      if (!StringUtil.isEmpty(message) && result.indexOf(message) < 0) {
        result.append(": ").append(message);
      }
    }
    return result.toString();
  }

  @Nullable
  public static FileObject findFile(@NotNull RemoteConnection connection, @NotNull WebServerConfig.RemotePath path, @NotNull Deployable server)
    throws FileSystemException {
    return connection.resolve(path);
  }

  /** A failure to log in makes the server ask for its login again next time. */
  public static void showLoginDialogAfterAuthFail(@NotNull FileSystemException e, @NotNull Deployable server) {
    // Matches case-insensitively against the message with all its causes, so "Auth fail" deep in
    // the chain also marks the server.
    String message = getMessage(e, true).toLowerCase();
    if (message.contains("auth") || message.contains("login") || message.contains("password")) {
      WebServersConfigManagerBaseImpl.App.getInstance().setDeployableToReauth(server);
    }
  }

  /** Connects to the server and gives the path of the folder that its paths start from. */
  public static String testConnection(@NotNull Deployable server, @Nullable Component parent, String title, boolean forceRoot)
    throws FileSystemException {
    FileTransferConfig.Origin origin = forceRoot ? FileTransferConfig.Origin.ForceRoot : FileTransferConfig.Origin.Default;
    // Runs the connect under a cancellable modal progress and rethrows its FileSystemException to
    // the caller.
    return ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
      ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
      RemoteConnection connection = RemoteConnectionManager.getInstance()
        .openConnection(ConnectionOwnerFactory.createConnectionOwner(parent), title, server, origin, null, indicator);
      try {
        return connection.getRoot().getName().getPath();
      }
      finally {
        // Released in finally, so the connection is given back even when reading the root fails.
        connection.release();
      }
    }, title, true, null);
  }
}
