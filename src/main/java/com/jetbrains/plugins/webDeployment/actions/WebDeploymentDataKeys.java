/*
 * Holds the data context keys through which the remote host tree passes its state to actions: the
 * selected remote items and nodes, the tree itself, the server, its open connection, the project's
 * publish settings and the local files mapped from the selection. Each key id starts with
 * "WebDeployment.", and the array keys carry multi-selections.
 */
package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTreeNode;
import org.apache.commons.vfs2.FileObject;

/** What the Remote Host tree gives the actions performed on it. */
public final class WebDeploymentDataKeys {
  public static final DataKey<FileObject[]> REMOTE_ITEMS = DataKey.create("WebDeployment.remoteItems");
  public static final DataKey<ServerTree> SERVER_TREE = DataKey.create("WebDeployment.serverTree");
  public static final DataKey<Deployable> DEPLOYABLE = DataKey.create("WebDeployment.deployable");
  public static final DataKey<ServerTreeNode[]> SERVER_NODES = DataKey.create("WebDeployment.serverNodes");
  public static final DataKey<RemoteConnection> REMOTE_CONNECTION = DataKey.create("WebDeployment.remoteConnection");
  public static final DataKey<PublishConfig> PUBLISH_CONFIG = DataKey.create("WebDeployment.publishConfig");
  public static final DataKey<VirtualFile[]> MAPPED_LOCAL_ITEMS = DataKey.create("WebDeployment.mappedLocalItems");

  /**
   * Only constants live here, so the class is never instantiated.
   */
  private WebDeploymentDataKeys() {
  }
}
