/*
 * Wraps a server's settings for the Deployment settings page so that edits go straight into the
 * wrapped server config, while the port is kept both as the text the user typed and as its parsed
 * number. Each port change goes through setLiteralPort, which stores the text and writes the
 * parsed value into the transfer config; computeWebServerConfig clones the server and parses the
 * text once more for storing. Login changes go to the server and, when applied, to the IDE
 * password safe. Validation has a fast form without disk access, a slow form that may check a
 * mounted folder under a timeout, and separate URL and warning checks.
 */
package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.credentialStore.Credentials;
import com.intellij.ide.passwordSafe.PasswordSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.AuthType;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.AdvancedOptionsConfig;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebDeploymentCredentialHelper;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.Util;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeoutException;

/** A server as the Deployment page edits it: its settings, the port as typed, and its login until it is applied. */
public class SettingsDeployable extends Deployable {
  /**
   * The port exactly as typed, kept apart from the numeric port so that text which does not parse,
   * such as "abc", can still be shown and quoted by validation.
   */
  private String myLiteralPort;

  private SettingsDeployable(@NotNull WebServerConfig server) {
    super(server);
    // A port of 0 means none is set and is shown as an empty field rather than "0".
    myLiteralPort = server.getFileTransferConfig().port == 0 ? "" : String.valueOf(server.getFileTransferConfig().port);
  }

  @Nullable
  public static SettingsDeployable create(@Nullable WebServerConfig server) {
    return server == null ? null : new SettingsDeployable(server);
  }

  private FileTransferConfig transfer() {
    return myServer.getFileTransferConfig();
  }

  /** The server with these settings, to be stored. */
  public WebServerConfig computeWebServerConfig() {
    WebServerConfig result = myServer.clone();
    // The literal is parsed again here so the stored port matches the text shown: "8080" gives
    // 8080 and an empty field gives 0.
    result.getFileTransferConfig().port = parsePort(myLiteralPort);
    return result;
  }

  private static int parsePort(String literal) {
    try {
      // Empty or blank text gives 0, and surrounding spaces are trimmed, so " 22 " gives 22. Text
      // that is not an int, or is out of int range such as "99999999999", gives -1. A typed
      // negative number such as "-5" is returned as it is.
      return StringUtil.isEmptyOrSpaces(literal) ? 0 : Integer.parseInt(literal.trim());
    }
    catch (NumberFormatException e) {
      return -1;
    }
  }

  public void setId(String id) {
    myServer.setId(id);
  }

  public void setName(String name) {
    myServer.setName(name);
  }

  public boolean isProjectLevel() {
    return myServer.isProjectLevel();
  }

  public void setIsProjectLevel(boolean projectLevel) {
    myServer.setIsProjectLevel(projectLevel);
  }

  public String getUrl() {
    return myServer.getUrl();
  }

  public void setUrl(String url) {
    myServer.setUrl(url);
  }

  public void setAccessType(AccessType accessType) {
    transfer().accessType = accessType;
  }

  public String getHost() {
    return transfer().host;
  }

  public void setHost(String host) {
    transfer().host = host;
  }

  public String getLiteralPort() {
    return myLiteralPort;
  }

  public void setLiteralPort(String port) {
    myLiteralPort = port;
    // Both fields change together, so the numeric port the rest of the page sees always follows
    // the text.
    transfer().port = parsePort(port);
  }

  public void setPort(int port) {
    // Goes through the literal form so both fields stay in step; 0 becomes the empty text, as in
    // the constructor.
    setLiteralPort(port == 0 ? "" : String.valueOf(port));
  }

  public String getRootFolder() {
    return transfer().rootFolder;
  }

  public void setRootFolder(String rootFolder) {
    transfer().rootFolder = rootFolder;
  }

  public String getMountedFolder() {
    return transfer().mountedFolder;
  }

  public void setMountedFolder(String mountedFolder) {
    transfer().mountedFolder = mountedFolder;
  }

  public boolean isAnonymous() {
    return transfer().anonymous;
  }

  public void setAnonymous(boolean anonymous) {
    transfer().anonymous = anonymous;
  }

  public AuthType getAuthType() {
    return transfer().authType;
  }

  public void setAuthType(AuthType authType) {
    transfer().authType = authType;
  }

  public String getPrivateKeyFile() {
    return transfer().privateKeyFile;
  }

  public void setPrivateKeyFile(String privateKeyFile) {
    transfer().privateKeyFile = privateKeyFile;
  }

  public boolean isFtpsExplicit() {
    return transfer().ftpsExplicit;
  }

  public void setFtpsExplicit(boolean explicit) {
    transfer().ftpsExplicit = explicit;
  }

  public AdvancedOptionsConfig getAdvancedOptions() {
    return transfer().advancedOptions;
  }

  public void setAdvancedOptions(AdvancedOptionsConfig options) {
    transfer().advancedOptions = options;
  }

  public Icon getIcon() {
    return getAccessType().getIcon();
  }

  public boolean isPassMemoryOnly() {
    return myServer.isPassMemoryOnly();
  }

  /**
   * Sets the login; when applied it is also stored in the password safe. With keepOldPassword a login without password keeps the
   * one set before.
   */
  public void setCredentials(@Nullable Credentials credentials, boolean memoryOnly, boolean isApplyCredentials, boolean keepOldPassword) {
    // Read before the server is changed, since the old password may be reused below.
    Credentials old = getCredentials();
    // Example: the old login is "bob" with a password and the new one is "alice" with none; with
    // keepOldPassword the result is "alice" with bob's old password. A null login is never merged
    // and clears the login.
    if (keepOldPassword && credentials != null && credentials.getPassword() == null && old != null) {
      credentials = new Credentials(credentials.getUserName(), old.getPasswordAsString());
    }
    myServer.setCredentials(credentials, memoryOnly);
    if (isApplyCredentials) {
      // Without isApplyCredentials the login lives only in the wrapped server and the password
      // safe is left untouched; the safe entry is keyed by the server id.
      PasswordSafe.getInstance().set(WebDeploymentCredentialHelper.attributes(getId()), credentials, memoryOnly);
    }
  }

  public void updateCredentialsFromPasswordSafe() {
    Credentials credentials = WebDeploymentCredentialHelper.getCredentials(myServer);
    // When the safe holds nothing for this server, the login already set is kept.
    if (credentials != null) {
      myServer.setCredentials(credentials, PasswordSafe.getInstance().isMemoryOnly());
    }
  }

  public void eraseCredentialsFromPasswordSafe() {
    WebDeploymentCredentialHelper.eraseCredentials(getId());
    // The wrapped server's login is cleared as well, so the page stops showing the erased login.
    myServer.setCredentials(null, true);
  }

  @Nullable
  public String validateFastInternal(boolean requireUserName) {
    // Only protocol-based access types need a port. Any value of 0 or below fails, which covers
    // the empty field (0) and unparsable text (-1).
    if (getAccessType().isProtocolBased() && parsePort(myLiteralPort) <= 0) {
      return "Port '" + myLiteralPort + "' is not valid";
    }
    return myServer.validateFastInternal(requireUserName);
  }

  @Nullable
  @Override
  public String validateFastInternal() {
    return validateFastInternal(true);
  }

  /** The fast checks, then those that look at the disk, given the time (in ms; -1 without limit) that they may take. */
  @Nullable
  public String validateSlow(long timeout) throws TimeoutException {
    // The user name is not required here, unlike the no-argument fast check.
    String error = validateFastInternal(false);
    // Only mounted folders are checked on disk, and any fast error is returned first without
    // touching the disk.
    if (error != null || getAccessType() != AccessType.MOUNT) {
      return error;
    }
    String folder = getMountedFolder();
    // The directory check runs under the given timeout because File.isDirectory on a mounted
    // folder can block.
    boolean isFolder = Util.runWithTimeout(timeout, () -> new File(folder).isDirectory());
    return isFolder ? null : "Folder '" + folder + "' does not exist";
  }

  @Nullable
  public String validateUrl() {
    try {
      // A null URL is read as empty, which parses but has no scheme, so it is reported as not
      // complete.
      URI uri = new URI(StringUtil.notNullize(getUrl()));
      return uri.getScheme() != null && !StringUtil.isEmpty(uri.getHost()) ? null : "URL '" + getUrl() + "' is not complete";
    }
    catch (URISyntaxException e) {
      return "URL '" + getUrl() + "' is not valid: " + e.getReason();
    }
  }

  /** What may keep transfers from working that does not stop the settings from being saved. */
  @Nullable
  public String getNonBlockingWarnings() {
    // File.canWrite is also false for a folder that does not exist, so a missing folder gets this
    // warning too; an empty folder setting is skipped.
    if (getAccessType() == AccessType.MOUNT && !StringUtil.isEmpty(getMountedFolder()) && !new File(getMountedFolder()).canWrite()) {
      return "Folder '" + getMountedFolder() + "' cannot be written";
    }
    return null;
  }

  /** The project's default server first, then by name. */
  public int compareTo(@NotNull SettingsDeployable other, @NotNull PublishConfig config) {
    // Only the default server's id is compared; its stored name plays no part.
    String defaultId = config.getDefaultServerIdAndName().getFirst();
    boolean thisDefault = StringUtil.equals(getId(), defaultId);
    boolean otherDefault = StringUtil.equals(other.getId(), defaultId);
    // Exactly one of the two is the default, and that one sorts first.
    if (thisDefault != otherDefault) {
      return thisDefault ? -1 : 1;
    }
    // Otherwise servers sort case-insensitively by name, with a null name sorted as empty: "alpha"
    // comes before "Beta".
    return StringUtil.notNullize(getName()).compareToIgnoreCase(StringUtil.notNullize(other.getName()));
  }

  @Override
  public SettingsDeployable clone() {
    // The constructor would rebuild the literal from the numeric port, turning "abc" (stored as
    // -1) into "-1", so the typed text is copied over directly.
    SettingsDeployable clone = new SettingsDeployable(myServer.clone());
    clone.myLiteralPort = myLiteralPort;
    return clone;
  }
}
