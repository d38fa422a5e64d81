/*
 * Builds and fills the Remote Host tree lazily: each tree node wraps a ServerTreeNode holding one
 * remote file, and only the root also carries the open connection. createTree lists the root's
 * items and adds a listener that lists a folder's items each time it is about to expand, replacing
 * whatever the folder had. Each folder starts with one empty placeholder child so that it shows as
 * expandable before it is listed. If reading a folder's items fails, the error is logged and the
 * node is left empty.
 */
package com.jetbrains.plugins.webDeployment.ui.remotebrowser;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.ui.SimpleTextAttributes;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import java.util.Arrays;
import java.util.Comparator;

/** An item on a server in the Remote Host tree; the root node holds the open connection. */
public class ServerTreeNode {
  private static final Logger LOG = Logger.getInstance(ServerTreeNode.class);

  private final FileObject myFileObject;
  /**
   * Set only for the root node; null for every other item.
   */
  @Nullable private final RemoteConnection myConnection;

  public ServerTreeNode(@NotNull FileObject fileObject, @Nullable RemoteConnection connection) {
    myFileObject = fileObject;
    myConnection = connection;
  }

  public FileObject getFileObject() {
    return myFileObject;
  }

  @Nullable
  public RemoteConnection getOpenRemoteConnection() {
    return myConnection;
  }

  public SimpleTextAttributes getNameAttributes() {
    return SimpleTextAttributes.REGULAR_ATTRIBUTES;
  }

  @Override
  public String toString() {
    // The root shows the server's name, and other items show their base file name.
    return myConnection != null ? myConnection.getServer().getName() : myFileObject.getName().getBaseName();
  }

  /** A tree of the server under the connection's root; a folder's items are listed when it is expanded. */
  public static ServerTree createTree(@Nullable Project project, @NotNull Deployable server, @NotNull RemoteConnection connection,
                                      boolean foldersOnly) {
    ServerTree tree = new ServerTree(project, server, new ServerTreeNode(connection.getRoot(), connection));
    DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
    // The root's items are listed right away.
    loadChildren(model, (DefaultMutableTreeNode)model.getRoot(), foldersOnly);
    tree.addTreeWillExpandListener(new TreeWillExpandListener() {
      @Override
      public void treeWillExpand(TreeExpansionEvent event) {
        // Runs on every expansion, so collapsing and expanding a folder lists it again from the
        // server.
        loadChildren(model, (DefaultMutableTreeNode)event.getPath().getLastPathComponent(), foldersOnly);
      }

      @Override
      public void treeWillCollapse(TreeExpansionEvent event) {
      }
    });
    // Expanding row 0 opens the root, which also fires the expand listener and lists the root once
    // more.
    tree.expandRow(0);
    return tree;
  }

  /** Lists the folder's items under its node, folders first and each kind by name; a folder gets an empty node until it is listed. */
  static void loadChildren(DefaultTreeModel model, DefaultMutableTreeNode node, boolean foldersOnly) {
    ServerTreeNode serverNode = (ServerTreeNode)node.getUserObject();
    // Removes the placeholder and any earlier listing before the new one is added.
    node.removeAllChildren();
    try {
      FileObject[] children = serverNode.getFileObject().getChildren();
      // false sorts before true, so folders come first; each group is then ordered by base name,
      // case-sensitively. Example: folder "src", then files "a.txt" and "b.txt".
      Arrays.sort(children, Comparator.comparing((FileObject child) -> !isFolder(child)).thenComparing(child -> child.getName().getBaseName()));
      for (FileObject child : children) {
        boolean folder = isFolder(child);
        if (foldersOnly && !folder) {
          continue;
        }
        // Only folders may have children, so files show no expand arrow.
        DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(new ServerTreeNode(child, null), folder);
        if (folder) {
          // The placeholder has no user object and cannot have children; it is replaced when the
          // folder is expanded.
          childNode.add(new DefaultMutableTreeNode(null, false));
        }
        node.add(childNode);
      }
    }
    catch (FileSystemException e) {
      // If getChildren fails, the node stays empty after removeAllChildren, and the model is still
      // told below.
      LOG.warn(e);
    }
    // Tells the model the node's children changed so the tree redraws them.
    model.nodeStructureChanged(node);
  }

  private static boolean isFolder(FileObject file) {
    try {
      return file.isFolder();
    }
    catch (FileSystemException e) {
      // An item whose type cannot be read is treated as a file: it sorts after folders, gets no
      // placeholder, and is skipped when only folders are listed.
      return false;
    }
  }
}
