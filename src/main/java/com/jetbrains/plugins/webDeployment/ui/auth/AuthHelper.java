/*
 * Checks before a connection whether a server's login can be used, asking for a password or key
 * passphrase when one is needed. The check passes at once for access types that are not
 * protocol-based and for anonymous logins, and fails when no user name is set. Otherwise it
 * prompts only when forced, when the application-level server manager flags the server for
 * re-authentication, or when password login has no password. A typed secret is stored in the
 * server's credentials and the re-authentication flag is cleared.
 */
package com.jetbrains.plugins.webDeployment.ui.auth;

import com.intellij.credentialStore.Credentials;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.AuthType;
import com.intellij.ssh.ConnectionOwner;
import com.intellij.ssh.interaction.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManagerBaseImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Makes sure a server's login is complete before connecting, asking the user for a missing password. */
public final class AuthHelper {
  private AuthHelper() {
  }

  public static boolean ensureAuthSpecified(@NotNull Deployable server, @Nullable Project project) {
    // Convenience form: never forces the prompt and builds the connection owner from the project.
    return ensureAuthSpecified(project, server, false, ConnectionOwnerFactory.createConnectionOwner(project));
  }

  /** False when the login stays incomplete; with forceAsk, or after the server refused the login, the password is asked anew. */
  public static boolean ensureAuthSpecified(@Nullable Project project, @NotNull Deployable server, boolean forceAsk, @Nullable ConnectionOwner owner) {
    FileTransferConfig transfer = server.getServerConfig().getFileTransferConfig();
    if (!server.getAccessType().isProtocolBased() || transfer.anonymous) {
      return true;
    }
    Credentials credentials = server.getCredentials();
    // A missing user name cannot be fixed by a password prompt, so the method fails without
    // asking.
    if (credentials == null || StringUtil.isEmpty(credentials.getUserName())) {
      return false;
    }
    boolean reauth = WebServersConfigManagerBaseImpl.App.getInstance().shouldReauth(server);
    // Only password login counts a missing password; for key-pair login a null password does not
    // trigger the prompt on its own.
    boolean passwordMissing = transfer.authType == AuthType.PASSWORD && credentials.getPassword() == null;
    if (!forceAsk && !reauth && !passwordMissing) {
      return true;
    }
    // Key-pair login asks for the key's passphrase and any other type for a password; both
    // messages get the user name and the server name.
    String key = transfer.authType == AuthType.KEY_PAIR ? "auth.enter.passphrase" : "auth.enter.password";
    String password = Messages.showPasswordDialog(project, WDBundle.message(key, credentials.getUserName(), server.getName()),
                                                  WDBundle.message("auth.title"), null);
    // On cancel the dialog returns null, and the stored credentials and re-authentication flag
    // stay as they were.
    if (password == null) {
      return false;
    }
    // The new credentials keep the user name and replace only the secret.
    server.getServerConfig().setCredentials(new Credentials(credentials.getUserName(), password), true);
    // Once the flag is cleared, later calls prompt again only when forced or when the password is
    // missing.
    WebServersConfigManagerBaseImpl.App.getInstance().noMoreReauth(server);
    return true;
  }
}
