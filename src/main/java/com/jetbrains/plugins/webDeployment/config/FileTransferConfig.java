package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.AuthType;
import org.jetbrains.annotations.Nullable;

/**
 * Where and how the files of a server are transferred. Only the user name of the login is kept here; passwords and passphrases
 * stay in the password safe.
 */
public class FileTransferConfig implements Cloneable {
  /** Where browsing a server starts: at its root folder, or at the root of the whole machine. */
  public enum Origin {
    Default, ForceRoot
  }

  public AccessType accessType = AccessType.MOUNT;
  public String host;
  /**
   * 0 until set, which validateFast rejects for protocol-based access.
   */
  public int port;
  public String rootFolder = "";
  public String mountedFolder;
  public boolean anonymous;
  public AuthType authType = AuthType.PASSWORD;
  public String privateKeyFile;
  public boolean ftpsExplicit = true;
  public String userName;
  public AdvancedOptionsConfig advancedOptions = new AdvancedOptionsConfig();

  public AccessType getAccessType() {
    return accessType;
  }

  public String getRootFolder() {
    return rootFolder;
  }

  public boolean isAnonymous() {
    return anonymous;
  }

  public void setAnonymous(boolean anonymous) {
    this.anonymous = anonymous;
  }

  /** The problem that keeps a connection from being tried, without touching the network or the disk; null when there is none. */
  @Nullable
  public String validateFast() {
    // Host, port and key are checked only for protocol-based access; MOUNT needs a folder, and
    // LOCAL needs nothing.
    if (accessType.isProtocolBased()) {
      if (StringUtil.isEmptyOrSpaces(host)) {
        return "Host is not specified";
      }
      // Valid ports are 1 to 65535, so 0 (the default of MOUNT and LOCAL) is rejected, and so is
      // 70000.
      if (port <= 0 || port > 65535) {
        return "Port " + port + " is out of range";
      }
      // Only key-pair auth is checked here; no password is held in this config to check.
      if (authType == AuthType.KEY_PAIR && StringUtil.isEmptyOrSpaces(privateKeyFile)) {
        return "Private key file is not specified";
      }
    }
    else if (accessType == AccessType.MOUNT && StringUtil.isEmptyOrSpaces(mountedFolder)) {
      return "Folder is not specified";
    }
    return null;
  }

  @Override
  public FileTransferConfig clone() {
    try {
      FileTransferConfig clone = (FileTransferConfig)super.clone();
      // advancedOptions is the only mutable object held by reference, so it gets its own copy. The
      // other fields are primitives, enums or strings.
      clone.advancedOptions = advancedOptions.clone();
      return clone;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
