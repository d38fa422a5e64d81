package com.jetbrains.plugins.webDeployment.config;

import com.intellij.credentialStore.Credentials;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * A deployment server: its name, the URL it serves the project at and how files are transferred to it. A server is known by its
 * id; its level (IDE or project) and its credentials are not saved with it.
 */
public class WebServerConfig implements Cloneable {
  public String id;
  public String name;
  public String url = "http://";
  public FileTransferConfig fileTransferConfig = new FileTransferConfig();
  private transient boolean myProjectLevel;
  private transient Credentials myCredentials;
  /**
   * This starts true, and only setCredentials changes it.
   */
  private transient boolean myPassMemoryOnly = true;

  /** A path on a server, relative to the folder that browsing and transfers start from (its root folder or mounted folder). */
  public static class RemotePath {
    public final String path;

    public RemotePath(String path) {
      this.path = path;
    }

    @Override
    public boolean equals(Object o) {
      // RemotePath equality compares the path strings exactly, so "a/b" and "a/b/" are different
      // paths.
      return o instanceof RemotePath other && Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(path);
    }

    @Override
    public String toString() {
      return path;
    }
  }

  /**
   * The id is random and does not depend on the name, so a rename keeps it.
   */
  public static String getNextId() {
    return UUID.randomUUID().toString();
  }

  /** Renames each server whose name an earlier one already has to "name (1)", "name (2)", ..., the first number not in use. */
  public static void fixDuplicatingNames(List<WebServerConfig> servers) {
    // All names are gathered first so a generated name never takes one that a later server already
    // has. Example: [A, A, A (1)] becomes [A, A (2), A (1)], because "A (1)" is already in use.
    Set<String> names = new HashSet<>();
    for (WebServerConfig server : servers) {
      names.add(server.getName());
    }
    Set<String> seen = new HashSet<>();
    for (WebServerConfig server : servers) {
      // A null name counts as a name, so a second null becomes "null (1)".
      if (!seen.add(server.getName())) {
        int i = 1;
        String newName;
        while (names.contains(newName = server.getName() + " (" + i + ")")) {
          i++;
        }
        server.setName(newName);
        names.add(newName);
        seen.add(newName);
      }
    }
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public boolean isProjectLevel() {
    return myProjectLevel;
  }

  public void setIsProjectLevel(boolean projectLevel) {
    myProjectLevel = projectLevel;
  }

  public FileTransferConfig getFileTransferConfig() {
    return fileTransferConfig;
  }

  public AccessType getAccessType() {
    return fileTransferConfig.accessType;
  }

  public boolean needsTransfer() {
    return getAccessType().needsTransfer();
  }

  @Nullable
  public Credentials getCredentials() {
    return myCredentials;
  }

  public boolean isPassMemoryOnly() {
    return myPassMemoryOnly;
  }

  public void setCredentials(@Nullable Credentials credentials, boolean memoryOnly) {
    myCredentials = credentials;
    myPassMemoryOnly = memoryOnly;
    // The user name is also copied into the transfer config, so null credentials clear it there.
    fileTransferConfig.userName = credentials == null ? null : credentials.getUserName();
  }

  /** The problem that keeps this server from being used, without touching the network or the disk; null when there is none. */
  @Nullable
  public String validateFastInternal(boolean requireUserName) {
    if (StringUtil.isEmptyOrSpaces(name)) {
      return "Server name is empty";
    }
    String error = fileTransferConfig.validateFast();
    // The user name is checked only when the transfer config passes, access is protocol-based and
    // the login is not anonymous. An earlier error always wins.
    if (error == null && requireUserName && getAccessType().isProtocolBased() && !fileTransferConfig.anonymous &&
        (myCredentials == null || StringUtil.isEmpty(myCredentials.getUserName()))) {
      error = "User name is empty";
    }
    return error;
  }

  @Nullable
  public String validateFastInternal() {
    return validateFastInternal(true);
  }

  /** The folder that paths on this server start from: the root folder on a remote host, the mounted folder here. */
  @Nullable
  public String getRootPath(@NotNull FileTransferConfig.Origin origin) {
    // A null mounted folder gives "" rather than null.
    if (getAccessType() == AccessType.MOUNT) {
      return FileUtil.toSystemIndependentName(StringUtil.notNullize(fileTransferConfig.mountedFolder));
    }
    // Access that is neither mounted nor protocol-based has no root folder.
    if (!getAccessType().isProtocolBased()) {
      return null;
    }
    // ForceRoot or an empty root folder both give "/".
    return origin == FileTransferConfig.Origin.ForceRoot || StringUtil.isEmpty(fileTransferConfig.rootFolder) ? "/" : fileTransferConfig.rootFolder;
  }

  public String getPresentablePath(@NotNull RemotePath path) {
    String fullPath = DeploymentPathUtils.join(getRootPath(FileTransferConfig.Origin.Default), path.path);
    if (getAccessType() == AccessType.MOUNT) {
      return FileUtil.toSystemDependentName(fullPath);
    }
    // Remote paths are shown as the lower-cased access type name, "://", the host and the joined
    // path.
    return getAccessType().name().toLowerCase() + "://" + fileTransferConfig.host + fullPath;
  }

  @Override
  public WebServerConfig clone() {
    try {
      WebServerConfig clone = (WebServerConfig)super.clone();
      // The transfer config gets its own copy so edits to the clone do not reach the original.
      // Level and credentials are copied by reference.
      clone.fileTransferConfig = fileTransferConfig.clone();
      return clone;
    }
    catch (CloneNotSupportedException e) {
      // This cannot happen, since the class implements Cloneable.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hash use the id alone, so a clone with edited settings equals its original, and
    // two servers with null ids are equal.
    return o instanceof WebServerConfig other && Objects.equals(id, other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return name;
  }
}
