/*
 * Turns a server's settings into a Commons VFS root folder and wraps it in a RemoteConnection.
 * openConnection picks the source by access type. A mounted folder is resolved through the global
 * VFS manager. A protocol URL is resolved through a new StandardFileSystemManager, using options
 * that createOptions builds from credentials, timeouts and protocol settings. That manager is
 * closed on each failure path; otherwise the connection owns it and closes it on release, which is
 * called directly or when the parent Disposable is disposed.
 */
package com.jetbrains.plugins.webDeployment.connections;

import com.intellij.credentialStore.Credentials;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.AuthType;
import com.intellij.ssh.ConnectionOwner;
import com.jetbrains.plugins.webDeployment.CustomFileSystemException;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManagerBaseImpl;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftps.FtpsDataChannelProtectionLevel;
import org.apache.commons.vfs2.provider.ftps.FtpsFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftps.FtpsMode;
import org.apache.commons.vfs2.provider.sftp.IdentityInfo;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Opens connections to servers through Commons VFS: a folder of this machine directly, FTP, FTPS and SFTP through its providers. */
public final class RemoteConnectionManager {
  private static final RemoteConnectionManager INSTANCE = new RemoteConnectionManager();

  public static RemoteConnectionManager getInstance() {
    return INSTANCE;
  }

  /** Opens a connection; when a parent is given, the connection is released with it. */
  public RemoteConnection openConnection(@Nullable ConnectionOwner owner, String title, @NotNull Deployable server,
                                         @NotNull FileTransferConfig.Origin origin, @Nullable Disposable parent,
                                         @NotNull ProgressIndicator indicator) throws FileSystemException {
    indicator.setText(title);
    WebServerConfig config = server.getServerConfig();
    FileTransferConfig transfer = config.getFileTransferConfig();
    AccessType accessType = config.getAccessType();
    FileObject root;
    StandardFileSystemManager ownManager = null;
    if (accessType == AccessType.MOUNT) {
      // A mount uses the shared VFS manager, so ownManager stays null and releasing the connection
      // closes nothing. A null mounted folder becomes an empty path.
      root = VFS.getManager().toFileObject(new File(StringUtil.notNullize(transfer.mountedFolder)));
    }
    else if (accessType.isProtocolBased()) {
      // a manager of its own, so that releasing this connection closes no session another connection uses
      ownManager = new StandardFileSystemManager();
      ownManager.init();
      String url = accessType.name().toLowerCase() + "://" + transfer.host + ":" + transfer.port + config.getRootPath(origin);
      try {
        root = ownManager.resolveFile(url, createOptions(config));
      }
      catch (FileSystemException e) {
        // Closed before rethrowing, since no connection will take ownership of it.
        ownManager.close();
        throw e;
      }
    }
    else {
      throw new CustomFileSystemException(WDBundle.message("server.has.no.files.to.transfer", config.getName()));
    }
    // Resolving does not prove that the folder exists, so a missing root is reported here, shown
    // in its presentable form.
    if (!root.exists()) {
      if (ownManager != null) {
        ownManager.close();
      }
      throw new CustomFileSystemException(WDBundle.message("root.folder.0.not.found", config.getPresentablePath(new WebServerConfig.RemotePath("/"))));
    }
    RemoteConnection connection = new RemoteConnection(server, root, ownManager);
    if (parent != null) {
      // The connection is released when the parent is disposed. Release does nothing after its
      // first call, so releasing earlier by hand is harmless.
      Disposer.register(parent, connection::release);
    }
    // Reached only once the root is confirmed to exist; every failed attempt skips this call.
    WebServersConfigManagerBaseImpl.App.getInstance().noMoreReauth(server);
    return connection;
  }

  private static FileSystemOptions createOptions(WebServerConfig config) throws FileSystemException {
    FileTransferConfig transfer = config.getFileTransferConfig();
    FileSystemOptions options = new FileSystemOptions();
    Credentials credentials = config.getCredentials();
    // Anonymous logins send the user anonymous and an empty password, ignoring stored credentials.
    // Otherwise, missing credentials leave both values null.
    String userName = transfer.anonymous ? "anonymous" : credentials == null ? null : credentials.getUserName();
    String password = transfer.anonymous ? "" : credentials == null ? null : credentials.getPasswordAsString();
    switch (config.getAccessType()) {
      case SFTP -> {
        SftpFileSystemConfigBuilder sftp = SftpFileSystemConfigBuilder.getInstance();
        // Paths resolve from the file system root rather than the login's home folder, matching
        // the absolute root folder in the URL.
        sftp.setUserDirIsRoot(options, false);
        sftp.setStrictHostKeyChecking(options, "no");
        // One value from the IDE-level SFTP options (30 seconds by default) bounds both connecting
        // and the session.
        int timeout = WebServersConfigManagerBaseImpl.App.getInstance().getSftpAdvancedOptions().connectTimeoutSeconds;
        sftp.setConnectTimeout(options, Duration.ofSeconds(timeout));
        sftp.setSessionTimeout(options, Duration.ofSeconds(timeout));
        if (transfer.authType == AuthType.KEY_PAIR) {
          // For a key pair, the password field holds the key's passphrase, and an empty one passes
          // none. It is then set to null so the authenticator below sends no password.
          byte[] passphrase = StringUtil.isEmpty(password) ? null : password.getBytes(StandardCharsets.UTF_8);
          sftp.setIdentityProvider(options, new IdentityInfo(new File(transfer.privateKeyFile), passphrase));
          sftp.setPreferredAuthentications(options, "publickey");
          password = null;
        }
        else if (transfer.authType == AuthType.OPEN_SSH) {
          // OPEN_SSH only restricts authentication to public key. No identity is set here, and the
          // password is still passed on.
          sftp.setPreferredAuthentications(options, "publickey");
        }
      }
      case FTP -> {
        FtpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(options, false);
        FtpFileSystemConfigBuilder.getInstance().setPassiveMode(options, transfer.advancedOptions.passiveMode);
      }
      case FTPS -> {
        FtpsFileSystemConfigBuilder ftps = FtpsFileSystemConfigBuilder.getInstance();
        ftps.setUserDirIsRoot(options, false);
        ftps.setPassiveMode(options, transfer.advancedOptions.passiveMode);
        ftps.setFtpsMode(options, transfer.ftpsExplicit ? FtpsMode.EXPLICIT : FtpsMode.IMPLICIT);
        ftps.setDataChannelProtectionLevel(options, FtpsDataChannelProtectionLevel.P);
      }
      default -> {
      }
    }
    // Applied for every access type, with a null domain; the user and password may be null.
    DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(options, new StaticUserAuthenticator(null, userName, password));
    return options;
  }
}
