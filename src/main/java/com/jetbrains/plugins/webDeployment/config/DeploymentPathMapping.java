package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * Ties a local folder of the project to a path on a server (relative to the server's root folder) and to the web path the
 * server serves it at.
 */
public class DeploymentPathMapping implements Cloneable {
  /**
   * The setters never store null, and equals and hashCode call methods on these fields, so they
   * must not be set to null directly.
   */
  public String localPath = "";
  public String deployPath = "";
  public String webPath = "";

  public String getLocalPath() {
    return localPath;
  }

  public void setLocalPath(String localPath) {
    // Stored with '/' separators so it compares with the system-independent paths given to
    // isUnderLocalPath.
    this.localPath = FileUtil.toSystemIndependentName(StringUtil.notNullize(localPath));
  }

  public String getDeployPath() {
    return deployPath;
  }

  public void setDeployPath(String deployPath) {
    this.deployPath = StringUtil.notNullize(deployPath);
  }

  public String getWebPath() {
    return webPath;
  }

  public void setWebPath(String webPath) {
    this.webPath = StringUtil.notNullize(webPath);
  }

  public String getPresentableLocalPath() {
    return FileUtil.toSystemDependentName(localPath);
  }

  /** Whether the local path (system-independent) is this mapping's folder or lies under it. */
  public boolean isUnderLocalPath(@NotNull String path) {
    // An empty local path matches nothing rather than everything.
    return !StringUtil.isEmpty(localPath) && DeploymentPathUtils.isAncestor(localPath, path);
  }

  /** Whether the path on the server is this mapping's deployment path or lies under it. */
  public boolean isUnderDeployPath(@NotNull WebServerConfig.RemotePath path) {
    // The deployment path is stored relative to the server root; joining it onto '/' makes it
    // comparable with RemotePath.path.
    return DeploymentPathUtils.isAncestor(DeploymentPathUtils.join("/", deployPath), path.path);
  }

  /** The path on the server that a local file under this mapping is deployed to. */
  public WebServerConfig.RemotePath mapToDeployPath(@NotNull String path, Deployable server) {
    return mapToDeployPath(path, server.getServerConfig());
  }

  public WebServerConfig.RemotePath mapToDeployPath(@NotNull String path, WebServerConfig server) {
    // The path is made system-independent, like localPath, before the relative part is taken. For
    // example, localPath '/proj/web', deployPath 'site' and path '/proj/web/css/a.css' give
    // '/site/css/a.css'.
    String relative = DeploymentPathUtils.getRelativePath(localPath, FileUtil.toSystemIndependentName(path));
    return new WebServerConfig.RemotePath(DeploymentPathUtils.join(DeploymentPathUtils.join("/", deployPath), relative));
  }

  /** The local file that the item on the server (a name of the server's file system) is deployed from. */
  public String mapToLocalPath(@NotNull FileName remoteName, @NotNull Deployable server) {
    WebServerConfig.RemotePath remotePath = DeploymentPathUtils.getRemotePath(remoteName, server);
    // The reverse of mapToDeployPath: with the mapping above, '/site/css/a.css' on the server maps
    // back to '/proj/web/css/a.css'.
    String relative = DeploymentPathUtils.getRelativePath(DeploymentPathUtils.join("/", deployPath), remotePath.path);
    return DeploymentPathUtils.join(localPath, relative);
  }

  @Nullable
  public FileObject mapToLocalFile(@NotNull FileObject remoteFile, @NotNull Deployable server) {
    return DeploymentPathUtils.getLocalFile(mapToLocalPath(remoteFile.getName(), server));
  }

  /** Why the deployment path cannot be used, or null when it can. */
  @Nullable
  public static String validateDeployPath(String deployPath, boolean protocolBased) {
    // Backslashes are rejected only for protocol-based servers; for folders they are turned into
    // '/' before the '..' check below.
    if (protocolBased && deployPath.contains("\\")) {
      return "Deployment path '" + deployPath + "' should use '/' as separator";
    }
    // A '..' segment is rejected wherever it stands; a name that merely contains dots, such as
    // 'a..b', passes.
    for (String part : FileUtil.toSystemIndependentName(deployPath).split("/")) {
      if (part.equals("..")) {
        return "Deployment path '" + deployPath + "' should not go up with '..'";
      }
    }
    return null;
  }

  @Override
  public DeploymentPathMapping clone() {
    try {
      // A shallow copy is enough, since all fields are strings.
      return (DeploymentPathMapping)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DeploymentPathMapping other && localPath.equals(other.localPath) && deployPath.equals(other.deployPath) &&
           webPath.equals(other.webPath);
  }

  @Override
  public int hashCode() {
    return Objects.hash(localPath, deployPath, webPath);
  }
}
