/*
 * Implements cut, copy and paste for the Remote Host tree through state kept between calls. Cut
 * and copy only remember the selected remote items and whether they are to be moved, and paste
 * acts on them later. Paste needs exactly one selected item as the target and uses it, or its
 * parent if it is a file, as the destination folder. Items are moved or copied one by one under
 * their own base names.
 */
package com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd;

import com.intellij.ide.CopyPasteSupport;
import com.intellij.ide.CopyProvider;
import com.intellij.ide.CutProvider;
import com.intellij.ide.PasteProvider;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.plugins.webDeployment.actions.WebDeploymentDataKeys;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.Selectors;
import org.jetbrains.annotations.NotNull;

/** Cut, copy and paste of items within a server in the Remote Host tree: pasting copies or moves them into the selected folder. */
public class MoveCopyPasteSupport implements CopyPasteSupport {
  private static final Logger LOG = Logger.getInstance(MoveCopyPasteSupport.class);

  /**
   * The items from the last cut or copy; empty before any cut or copy and after a move has been
   * pasted.
   */
  private FileObject[] myItems = new FileObject[0];
  private boolean myMove;

  private void remember(DataContext dataContext, boolean move) {
    FileObject[] items = WebDeploymentDataKeys.REMOTE_ITEMS.getData(dataContext);
    // With nothing selected, the remembered items become empty, so a later paste does nothing.
    myItems = items == null ? new FileObject[0] : items;
    myMove = move;
  }

  @Override
  public CutProvider getCutProvider() {
    return dataContext -> remember(dataContext, true);
  }

  @Override
  public CopyProvider getCopyProvider() {
    return dataContext -> remember(dataContext, false);
  }

  @Override
  public PasteProvider getPasteProvider() {
    return this::paste;
  }

  private void paste(@NotNull DataContext dataContext) {
    FileObject[] targets = WebDeploymentDataKeys.REMOTE_ITEMS.getData(dataContext);
    // With no target or with several selected items, nothing is pasted.
    if (targets == null || targets.length != 1) {
      return;
    }
    try {
      // Example: with /www/index.html selected the items go into /www, and with the folder
      // /www/img selected they go into /www/img.
      FileObject folder = targets[0].isFolder() ? targets[0] : targets[0].getParent();
      for (FileObject item : myItems) {
        FileObject destination = folder.resolveFile(item.getName().getBaseName());
        // Pasting an item into the folder it is already in would give the same path, so it is
        // skipped: /www/a.txt pasted onto /www is left alone.
        if (destination.getName().equals(item.getName())) {
          continue;
        }
        if (myMove) {
          item.moveTo(destination);
        }
        else {
          // SELECT_ALL copies the item with everything under it.
          destination.copyFrom(item, Selectors.SELECT_ALL);
        }
      }
    }
    catch (FileSystemException e) {
      // The first failure ends the loop, so the remaining items are neither moved nor copied; the
      // error is only logged.
      LOG.warn(e);
    }
    if (myMove) {
      // After a move, including one that stopped partway, the remembered items are forgotten.
      // Copied items stay remembered and can be pasted again.
      myItems = new FileObject[0];
    }
  }
}
