/*
 * Fills the Remote Host tool window with one content for the project's default server.
 * createContent falls back to a message label when there is no default server, when the server
 * needs no transfer, when the login check fails, or when connecting fails. Otherwise it opens a
 * connection and shows the server's tree in a scroll pane.
 */
package com.jetbrains.plugins.webDeployment.ui.remotebrowser;

import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.ssh.interaction.ConnectionOwnerFactory;
import com.intellij.ui.content.ContentFactory;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnectionManager;
import com.jetbrains.plugins.webDeployment.ui.auth.AuthHelper;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/** The Remote Host tool window: the tree of the project's default server. */
public class RemoteHostToolWindowFactory implements ToolWindowFactory {
  @Override
  public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
    PublishConfig config = PublishConfig.getInstance(project);
    Deployable server = Deployable.create(config.findDefaultServer());
    // The content's title is empty when there is no default server.
    String title = server == null ? "" : server.getName();
    toolWindow.getContentManager().addContent(ContentFactory.getInstance().createContent(createContent(project, toolWindow, config, server), title, false));
  }

  private static JComponent createContent(Project project, ToolWindow toolWindow, PublishConfig config, @Nullable Deployable server) {
    // A server that needs no transfer gets the same message as having no default server.
    if (server == null || !server.needsTransfer()) {
      return new JLabel(WDBundle.message("remote.host.no.default.server"));
    }
    // When this check fails, a message naming the server is shown and no connection is opened.
    if (!AuthHelper.ensureAuthSpecified(server, project)) {
      return new JLabel(WDBundle.message("login.not.specified.for.0", server.getName()));
    }
    try {
      // The tool window's disposable is passed as the connection's parent disposable. The progress
      // indicator is an empty one because nothing here shows progress.
      RemoteConnection connection = RemoteConnectionManager.getInstance().openConnection(
        ConnectionOwnerFactory.createConnectionOwner(project), WDBundle.message("browse.0", server.getName()), server,
        FileTransferConfig.Origin.Default, toolWindow.getDisposable(), new EmptyProgressIndicator());
      // false lists files as well as folders.
      ServerTree tree = ServerTreeNode.createTree(project, server, connection, false);
      tree.setConfig(config);
      return new JScrollPane(tree);
    }
    catch (FileSystemException e) {
      // Connection failures are shown in the window with the error text instead of being thrown.
      return new JLabel(WDBundle.message("remote.host.cannot.connect", server.getName(), PublishUtils.getMessage(e, true)));
    }
  }
}
