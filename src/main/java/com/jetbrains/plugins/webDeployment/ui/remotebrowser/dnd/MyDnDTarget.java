package com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd;

import com.intellij.ide.dnd.DnDTarget;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;

/** Lets items be dropped onto the folders of the Remote Host tree. */
public class MyDnDTarget implements DnDTarget {
  /** The tree; dragging itself is done by the host's drag-and-drop engine. */
  private final ServerTree myTree;

  /**
   * Only keeps the tree; every other member is the interface's own.
   */
  public MyDnDTarget(ServerTree tree) {
    myTree = tree;
  }
}
