/*
 * Opens a connection to a server while the dialog is being constructed, shows the server's files
 * as a tree, and on OK turns the single selected node into a path relative to the tree's root. The
 * connection is registered with a private disposable that close disposes, so its lifetime ends
 * with the dialog. If the connection fails, the content is a label with the error instead of a
 * tree, and OK then leaves the path null. Callers read the result through getPath after the dialog
 * has closed.
 */
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.Disposable;
import com.intellij.ssh.interaction.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnectionManager;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTreeNode;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import java.awt.Component;
import java.awt.Dimension;

/** Lets the user pick a folder (or a file) on a server; its path is given relative to where browsing started. */
public class ServerBrowserDialog extends DialogWrapper {
  /**
   * Parent disposable of the connection opened in createContent; disposed in close.
   */
  private final Disposable myDisposable = Disposer.newDisposable();
  private final JComponent myContent;
  /**
   * Stays null when the connection could not be opened.
   */
  @Nullable private ServerTree myTree;
  /**
   * Set only when OK is pressed with exactly one node selected; null otherwise.
   */
  @Nullable private WebServerConfig.RemotePath myPath;

  public ServerBrowserDialog(@Nullable Project project, Deployable server, String title, boolean foldersOnly,
                             FileTransferConfig.Origin origin, @Nullable WebServerConfig.RemotePath initialPath) {
    super(project);
    setTitle(title);
    // The content, and with it the connection, is built before init so that createCenterPanel,
    // called from init, can return it.
    myContent = createContent(project, server, title, foldersOnly, origin);
    init();
  }

  public ServerBrowserDialog(Component parent, Deployable server, String title, boolean foldersOnly,
                             FileTransferConfig.Origin origin, @Nullable WebServerConfig.RemotePath initialPath) {
    this((Project)null, server, title, foldersOnly, origin, initialPath);
  }

  private JComponent createContent(@Nullable Project project, Deployable server, String title, boolean foldersOnly,
                                   FileTransferConfig.Origin origin) {
    try {
      // The connection is opened synchronously on the constructing thread, with an empty progress
      // indicator and the dialog title passed along.
      RemoteConnection connection = RemoteConnectionManager.getInstance()
        .openConnection(ConnectionOwnerFactory.createConnectionOwner(project), title, server, origin, myDisposable, new EmptyProgressIndicator());
      myTree = ServerTreeNode.createTree(project, server, connection, foldersOnly);
      JScrollPane pane = new JScrollPane(myTree);
      pane.setPreferredSize(new Dimension(400, 400));
      return pane;
    }
    catch (FileSystemException e) {
      // A FileSystemException is turned into a readable message that is shown in place of the
      // tree.
      return new JLabel(PublishUtils.getMessage(e, true));
    }
  }

  @Override
  protected JComponent createCenterPanel() {
    return myContent;
  }

  @Override
  protected void doOKAction() {
    // Without a tree nothing can be selected, so the empty array skips building a path.
    ServerTreeNode[] selected = myTree == null ? new ServerTreeNode[0] : myTree.getSelectedNodes();
    // With zero or several selected nodes myPath stays as it was, yet the dialog still closes with
    // OK.
    if (selected.length == 1) {
      // The root tree node carries, as its user object, the ServerTreeNode where browsing started.
      ServerTreeNode root = (ServerTreeNode)((DefaultMutableTreeNode)myTree.getModel().getRoot()).getUserObject();
      String rootPath = root.getFileObject().getName().getPath();
      String path = selected[0].getFileObject().getName().getPath();
      // The selected path is made relative to the root and then joined to /, e.g. root /var/www
      // and selection /var/www/site give the relative part site.
      myPath = new WebServerConfig.RemotePath(DeploymentPathUtils.join("/", DeploymentPathUtils.getRelativePath(rootPath, path)));
    }
    super.doOKAction();
  }

  @Override
  public void close(int exitCode) {
    // Disposing after super.close releases the connection once the dialog is closed, whatever the
    // exit code.
    super.close(exitCode);
    Disposer.dispose(myDisposable);
  }

  @Nullable
  public WebServerConfig.RemotePath getPath() {
    return myPath;
  }
}
