// Stands in for the host IDE's API: a tree of files that may colour its rows by file.
package com.intellij.ide.projectView.impl;

import com.intellij.openapi.project.Project;
import com.intellij.ui.treeStructure.Tree;

import javax.swing.tree.TreeModel;
import java.awt.Color;

public class ProjectViewTree extends Tree {
  public ProjectViewTree(Project project, TreeModel model) {
    super(model);
  }

  /**
   * Always null here, so no row is coloured; the platform gives file colours.
   */
  public Color getFileColorFor(Object object) {
    return null;
  }
}
