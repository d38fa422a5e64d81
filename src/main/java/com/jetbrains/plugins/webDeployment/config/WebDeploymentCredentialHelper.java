package com.jetbrains.plugins.webDeployment.config;

import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.Credentials;
import com.intellij.ide.passwordSafe.PasswordSafe;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/** Keeps the servers' logins in the password safe, under the server's id. */
public final class WebDeploymentCredentialHelper {
  private WebDeploymentCredentialHelper() {
  }

  /**
   * The safe entry is keyed by "WebDeployment " followed by the server id, so servers with the
   * same id share one login, and changing the prefix would leave logins already stored under the
   * old key unread.
   */
  public static CredentialAttributes attributes(@NotNull String serverId) {
    return new CredentialAttributes("WebDeployment " + serverId);
  }

  @Nullable
  public static Credentials getCredentials(@NotNull WebServerConfig server) {
    return PasswordSafe.getInstance().get(attributes(server.getId()));
  }

  /**
   * The server's own copy is set before the safe entry is written, and memoryOnly is passed to
   * both.
   */
  public static void saveCredentials(@NotNull WebServerConfig server, @Nullable String userName, @Nullable String password, boolean memoryOnly) {
    Credentials credentials = new Credentials(userName, password);
    server.setCredentials(credentials, memoryOnly);
    PasswordSafe.getInstance().set(attributes(server.getId()), credentials, memoryOnly);
  }

  public static void eraseCredentials(@NotNull String serverId) {
    // Null credentials clear the entry for this id in the safe.
    PasswordSafe.getInstance().set(attributes(serverId), null, true);
  }

  /** Gives each server the login the safe has for it; one the safe lacks is taken from the provider and stored in the safe. */
  public static void syncWithPasswordSafe(@NotNull List<WebServerConfig> servers, @NotNull OldXmlCredentialProvider provider) {
    for (WebServerConfig server : servers) {
      Credentials credentials = getCredentials(server);
      if (credentials == null) {
        credentials = provider.getCredentials(server);
        if (credentials == null) {
          continue;
        }
        // Logins taken from the provider are stored with the safe's own memory-only setting, and
        // the server is told the same setting.
        PasswordSafe.getInstance().set(attributes(server.getId()), credentials, PasswordSafe.getInstance().isMemoryOnly());
      }
      server.setCredentials(credentials, PasswordSafe.getInstance().isMemoryOnly());
    }
  }

  /** The server got a new id: its login is stored under that id as well. */
  public static void copyServerCredentials(@NotNull WebServerConfig oldServer, @NotNull WebServerConfig newServer) {
    Credentials credentials = getCredentials(oldServer);
    // An old id with no login leaves the new id without one as well.
    if (credentials != null) {
      PasswordSafe.getInstance().set(attributes(newServer.getId()), credentials, PasswordSafe.getInstance().isMemoryOnly());
    }
  }
}
