/*
 * Tree of remote server items in which each Swing node is a DefaultMutableTreeNode holding a
 * ServerTreeNode. It serves IDE actions as a data provider. It always answers for selected remote
 * files, nodes, the server, the root's open connection and the publish config. When a server and a
 * real, live project are set, it also maps selected remote items to local files through the
 * nearest deploy-to-local mapping, for navigation and select-in. Cut, copy and paste come from a
 * MoveCopyPasteSupport, and drag and drop is registered at construction. The server and config can
 * be swapped later through the setters.
 */
package com.jetbrains.plugins.webDeployment.ui.remotebrowser;

import com.intellij.ide.CopyPasteSupport;
import com.intellij.ide.FileSelectInContext;
import com.intellij.ide.SelectInContext;
import com.intellij.ide.dnd.DnDManager;
import com.intellij.ide.projectView.impl.ProjectViewTree;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.ui.SimpleTextAttributes;
import com.jetbrains.plugins.webDeployment.actions.WebDeploymentDataKeys;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd.MoveCopyPasteSupport;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd.MyDnDSource;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd.MyDnDTarget;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class ServerTree extends ProjectViewTree implements DataProvider {
  private final CopyPasteSupport myCopyPasteSupport = new MoveCopyPasteSupport();
  private final @Nullable Project myProject;
  /**
   * May be null; getData then answers only the keys that come before the server and project check.
   */
  private Deployable myServer;
  /**
   * When set, PUBLISH_CONFIG returns this config instead of the project-level instance.
   */
  private PublishConfig myConfig;

  public ServerTree(@Nullable Project project, @Nullable Deployable server, ServerTreeNode root) {
    //noinspection unchecked
    super(project, new DefaultTreeModel(new DefaultMutableTreeNode(root)));

    myProject = project;
    myServer = server;

    // Runs after myProject is assigned, because enableDnD checks it.
    enableDnD();
  }

  public void setServer(@Nullable Deployable server) {
    myServer = server;
  }

  public void setConfig(PublishConfig config) {
    myConfig = config;
  }

  /**
   * Returns null when nothing is selected or when the last path element is not a
   * DefaultMutableTreeNode.
   */
  public DefaultMutableTreeNode getSelectedNode() {
    final TreePath path = getSelectionPath();
    if (path == null) return null;
    final Object lastPathComponent = path.getLastPathComponent();
    if (!(lastPathComponent instanceof DefaultMutableTreeNode)) return null;

    return (DefaultMutableTreeNode) lastPathComponent;
  }

  @Override
  public Color getFileColorFor(Object object) {
    if (object instanceof ServerTreeNode) {
      final SimpleTextAttributes attr = ((ServerTreeNode)object).getNameAttributes();
      if (attr != null) return attr.getBgColor();
    }
    return super.getFileColorFor(object);
  }

  @Override
  public @Nullable Object getData(final @NonNls String dataId) {
    // The keys up to PUBLISH_CONFIG are answered even with no server or project.
    if (WebDeploymentDataKeys.REMOTE_ITEMS.is(dataId)) {
      return getSelectedFileObjects();
    }
    if (WebDeploymentDataKeys.SERVER_TREE.is(dataId)) {
      return this;
    }
    if (WebDeploymentDataKeys.DEPLOYABLE.is(dataId)) {
      return myServer;
    }
    if (WebDeploymentDataKeys.SERVER_NODES.is(dataId)) {
      return getSelectedNodes();
    }

    if (WebDeploymentDataKeys.REMOTE_CONNECTION.is(dataId)) {
      // Returns null when the root holds no ServerTreeNode.
      final ServerTreeNode rootNode = (ServerTreeNode) (((DefaultMutableTreeNode) getModel().getRoot()).getUserObject());
      if (rootNode == null) return null;
      return rootNode.getOpenRemoteConnection();
    }
    // Without a config and without a usable project, this falls through to the check below, which
    // then returns null.
    if (WebDeploymentDataKeys.PUBLISH_CONFIG.is(dataId)) {
      if (myConfig != null) {
        return myConfig;
      }
      if (myProject != null && ! myProject.isDisposed() && ! myProject.isDefault()) {
        return PublishConfig.getInstance(myProject);
      }
    }

    // Every key below needs a server and a non-default project that is not disposed, because
    // mapping goes through that project's PublishConfig.
    if (myServer == null || myProject == null || myProject.isDisposed() || myProject.isDefault()) return null;

    // Navigation maps with ignoreExcludedPaths set to false, while MAPPED_LOCAL_ITEMS and
    // select-in pass true. For example, with three remote files selected and two of them mapping
    // to existing local files, the result holds two descriptors.
    if (CommonDataKeys.NAVIGATABLE_ARRAY.is(dataId)) {
      Collection<Navigatable> result = new ArrayList<>();
      for (VirtualFile vFile : getMappedLocalItems(false)) {
        result.add(new OpenFileDescriptor(myProject, vFile));
      }
      return result.toArray(new Navigatable[0]);
    }
    else if (CommonDataKeys.NAVIGATABLE.is(dataId)) {
      final VirtualFile[] files = getMappedLocalItems(false);
      // Only the first mapped local file is opened, and null is returned when no selected item
      // maps to an existing local file.
      return (files.length > 0) ? new OpenFileDescriptor(myProject, files[0]) : null;
    }
    else if (WebDeploymentDataKeys.MAPPED_LOCAL_ITEMS.is(dataId)) {
      return getMappedLocalItems(true);
    }
    else if (SelectInContext.DATA_KEY.is(dataId)) {
      final VirtualFile[] files = getMappedLocalItems(true);
      return files.length > 0 ? new FileSelectInContext(myProject, files[0], null) : null;
    }
    else if (PlatformDataKeys.DELETE_ELEMENT_PROVIDER.is(dataId)) {
      return new ServerItemsDeleteProvider();
    }
    else if (PlatformDataKeys.CUT_PROVIDER.is(dataId)) {
      return myCopyPasteSupport.getCutProvider();
    }
    // Like cut and delete, copy and paste are offered only once the server and project check has
    // passed.
    if (PlatformDataKeys.COPY_PROVIDER.is(dataId)) {
      return myCopyPasteSupport.getCopyProvider();
    }
    if (PlatformDataKeys.PASTE_PROVIDER.is(dataId)) {
      return myCopyPasteSupport.getPasteProvider();
    }
    return null;
  }

  public ServerTreeNode[] getSelectedNodes() {
    final List<ServerTreeNode> result = new ArrayList<>();

    final TreePath[] treePaths = getSelectionModel().getSelectionPaths();
    // The selection model gives null when nothing is selected, so an empty array is returned
    // instead.
    if (treePaths == null) return new ServerTreeNode[0];

    for (TreePath treePath : treePaths) {
      ServerTreeNode serverTreeNode = getServerTreeNode(treePath);
      if (serverTreeNode != null) result.add(serverTreeNode);
    }
    return result.toArray(new ServerTreeNode[0]);
  }

  public static @Nullable ServerTreeNode getServerTreeNode(final TreePath treePath) {
    // Treats every path element as a DefaultMutableTreeNode and returns null when its user object
    // is not a ServerTreeNode.
    final Object o = ((DefaultMutableTreeNode) treePath.getLastPathComponent()).getUserObject();
    return (o instanceof ServerTreeNode) ? ((ServerTreeNode)o) : null;
  }

  private FileObject[] getSelectedFileObjects() {
    List<FileObject> result = new ArrayList<>();
    for (ServerTreeNode node : getSelectedNodes()) {
      FileObject fileObject = node.getFileObject();
      // Nodes with no remote file object are left out, so the result can be shorter than the
      // selection.
      if (fileObject != null) result.add(fileObject);
    }
    return result.toArray(new FileObject[0]);
  }

  /**
   * For each selected remote item, this looks up the nearest mapping in the project's
   * PublishConfig, not in myConfig. It maps the item's name to a local path and keeps only paths
   * that exist in the local file system. The result follows selection order.
   */
  private VirtualFile[] getMappedLocalItems(boolean ignoreExcludedPaths) {
    // Callers reach this only through getData, after it has confirmed that myServer is not null.
    assert myServer != null;

    List<VirtualFile> result = new ArrayList<>();
    for (FileObject deployedItem : getSelectedFileObjects()) {
      DeploymentPathMapping mapping =
        PublishConfig.getInstance(myProject).getNearestMappingDeploy2Local(deployedItem, false, myServer, ignoreExcludedPaths).getFirst();
      if (mapping != null) {
        String localPath = mapping.mapToLocalPath(deployedItem.getName(), myServer);
        VirtualFile vFile = LocalFileSystem.getInstance().findFileByPath(localPath);
        if (vFile != null) result.add(vFile);
      }
    }
    return VfsUtilCore.toVirtualFileArray(result);
  }

  public Project getProject() {
    return myProject;
  }

  public Deployable getServer() {
    return myServer;
  }

  private void enableDnD() {
    // Skipped in headless runs and for a null or default project; otherwise the tree is registered
    // as both drop target and drag source.
    if (!ApplicationManager.getApplication().isHeadlessEnvironment() &&
        myProject != null && !myProject.isDefault()) {
      DnDManager.getInstance().registerTarget(new MyDnDTarget(this), this);
      DnDManager.getInstance().registerSource(new MyDnDSource(this), this);
    }
  }
}
