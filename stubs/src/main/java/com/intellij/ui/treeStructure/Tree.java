// Stands in for the host IDE's API: a tree that shows a text while it is empty.
package com.intellij.ui.treeStructure;

import com.intellij.util.ui.StatusText;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class Tree extends JTree {
  private final StatusText myEmptyText = new StatusText();

  public Tree(TreeModel model) {
    super(model);
  }

  public StatusText getEmptyText() {
    return myEmptyText;
  }
}
