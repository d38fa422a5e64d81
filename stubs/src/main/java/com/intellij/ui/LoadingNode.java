// Stands in for the host IDE's API: the tree node shown while a node's children are loading.
package com.intellij.ui;

import javax.swing.tree.DefaultMutableTreeNode;

public class LoadingNode extends DefaultMutableTreeNode {
  public LoadingNode() {
    super("loading...");
  }
}
