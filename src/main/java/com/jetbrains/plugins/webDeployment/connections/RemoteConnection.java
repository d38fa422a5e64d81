package com.jetbrains.plugins.webDeployment.connections;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An open connection to a server: the folder that paths on it start from, as a file object; a remote one has its own file system manager. */
public class RemoteConnection {
  /** Work with the server's files, done while the connection is held. */
  public interface ServerOperation {
    /**
     * Callers may let the failure propagate; executeServerOperation rethrows it unchanged.
     */
    void run() throws FileSystemException;
  }

  private final Deployable myServer;
  private final FileObject myRoot;
  @Nullable private final StandardFileSystemManager myOwnManager;
  private boolean myReleased;

  RemoteConnection(@NotNull Deployable server, @NotNull FileObject root, @Nullable StandardFileSystemManager ownManager) {
    myServer = server;
    myRoot = root;
    myOwnManager = ownManager;
  }

  public Deployable getServer() {
    return myServer;
  }

  public FileObject getRoot() {
    return myRoot;
  }

  /** The item at the path on the server; it need not exist. */
  public FileObject resolve(@NotNull WebServerConfig.RemotePath path) throws FileSystemException {
    String relative = StringUtil.trimStart(path.path, "/");
    // An empty path after trimming means the root itself. DESCENDENT_OR_SELF makes resolveFile
    // throw for a path that leads out of the root, such as "../x".
    return relative.isEmpty() ? myRoot : myRoot.resolveFile(relative, NameScope.DESCENDENT_OR_SELF);
  }

  /**
   * Synchronized, so operations on one connection run one at a time. Cancellation is checked only
   * before the operation starts.
   */
  public synchronized void executeServerOperation(@NotNull ServerOperation operation, @NotNull ProgressIndicator indicator)
    throws FileSystemException {
    indicator.checkCanceled();
    operation.run();
  }

  public synchronized void release() {
    // A second release, for example an explicit call after the parent Disposable already released
    // it, does nothing, so the own manager is closed only once. A mounted-folder connection has no
    // own manager to close.
    if (!myReleased) {
      myReleased = true;
      if (myOwnManager != null) {
        myOwnManager.close();
      }
    }
  }
}
