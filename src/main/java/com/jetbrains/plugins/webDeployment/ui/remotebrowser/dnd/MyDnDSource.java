package com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd;

import com.intellij.ide.dnd.DnDSource;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;

/** Lets items be dragged out of the Remote Host tree. */
public class MyDnDSource implements DnDSource {
  /** The tree; dragging itself is done by the host's drag-and-drop engine. */
  private final ServerTree myTree;

  /**
   * Only keeps the tree; every other member is the interface's own.
   */
  public MyDnDSource(ServerTree tree) {
    myTree = tree;
  }
}
