/*
 * Handles the delete action for the Remote Host tree. It reads the selected remote items and the
 * tree from the action's data context, deletes each item with all of its contents, and then
 * removes the selected nodes from the tree model. The tree is changed only when no deletion
 * failed.
 */
package com.jetbrains.plugins.webDeployment.ui.remotebrowser;

import com.intellij.ide.DeleteProvider;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.plugins.webDeployment.actions.WebDeploymentDataKeys;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;

/** Deletes the items selected in the Remote Host tree from the server, and their nodes from the tree. */
public class ServerItemsDeleteProvider implements DeleteProvider {
  private static final Logger LOG = Logger.getInstance(ServerItemsDeleteProvider.class);

  @Override
  public boolean canDeleteElement(@NotNull DataContext dataContext) {
    FileObject[] items = WebDeploymentDataKeys.REMOTE_ITEMS.getData(dataContext);
    // Delete is offered only when at least one remote item is selected.
    return items != null && items.length > 0;
  }

  @Override
  public void deleteElement(@NotNull DataContext dataContext) {
    FileObject[] items = WebDeploymentDataKeys.REMOTE_ITEMS.getData(dataContext);
    ServerTree tree = WebDeploymentDataKeys.SERVER_TREE.getData(dataContext);
    if (items == null) {
      return;
    }
    boolean failed = false;
    // Each item is tried even after an earlier one fails; failures are logged.
    for (FileObject item : items) {
      try {
        // deleteAll removes the item together with everything under it.
        item.deleteAll();
      }
      catch (FileSystemException e) {
        LOG.warn(e);
        failed = true;
      }
    }
    // After any failure no node is removed, including nodes of items that were deleted. A missing
    // tree or an empty selection also leaves the tree as it is.
    if (!failed && tree != null && tree.getSelectionPaths() != null) {
      // Casts the model to DefaultTreeModel and each selected node to DefaultMutableTreeNode, as
      // ServerTreeNode.createTree also does for this tree.
      for (javax.swing.tree.TreePath path : tree.getSelectionPaths()) {
        ((javax.swing.tree.DefaultTreeModel)tree.getModel()).removeNodeFromParent((javax.swing.tree.DefaultMutableTreeNode)path.getLastPathComponent());
      }
    }
  }
}
