/*
 * Holds one exclusion entry that is either local or on a server, and tests whether a given local
 * path or server path lies under it. A local entry stores its path with '/' separators, and a
 * server entry is matched after a leading "/" is added.
 */
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.util.io.FileUtil;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import org.jetbrains.annotations.NotNull;

import java.util.Objects;

/** A local folder or file, or a path on a server, that is never transferred. */
public class ExcludedPath implements Cloneable {
  public boolean local = true;
  public String path = "";

  public ExcludedPath() {
  }

  public ExcludedPath(boolean local, String path) {
    this.local = local;
    // Only local paths are turned into '/' form, and server paths are kept as given.
    this.path = local ? FileUtil.toSystemIndependentName(path) : path;
  }

  public boolean isLocal() {
    return local;
  }

  public String getPath() {
    return path;
  }

  public boolean isParentForLocalPath(@NotNull String localPath) {
    // A remote entry never matches a local path, and the incoming path is normalized too, so
    // Windows separators still match.
    return local && DeploymentPathUtils.isAncestor(path, FileUtil.toSystemIndependentName(localPath));
  }

  public boolean isParentForRemotePath(@NotNull WebServerConfig.RemotePath remotePath, Deployable server) {
    // Prefixing "/" makes "logs" and "/logs" both exclude "/logs/a.txt".
    return !local && DeploymentPathUtils.isAncestor(DeploymentPathUtils.join("/", path), remotePath.path);
  }

  @Override
  public ExcludedPath clone() {
    // Cloning through the constructor normalizes a local path again if a field was set directly.
    return new ExcludedPath(local, path);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ExcludedPath other && local == other.local && path.equals(other.path);
  }

  @Override
  public int hashCode() {
    return Objects.hash(local, path);
  }
}
