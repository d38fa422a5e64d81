// Stands in for the host IDE's API: puts a table in a panel with Add and Remove buttons.
package com.intellij.ui;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import java.awt.BorderLayout;
import java.awt.FlowLayout;

public final class ToolbarDecorator {
  private final JTable myTable;
  private AnActionButtonRunnable myAddAction;
  private AnActionButtonRunnable myRemoveAction;

  private ToolbarDecorator(JTable table) {
    myTable = table;
  }

  public static ToolbarDecorator createDecorator(JTable table) {
    return new ToolbarDecorator(table);
  }

  public ToolbarDecorator setAddAction(AnActionButtonRunnable action) {
    myAddAction = action;
    return this;
  }

  public ToolbarDecorator setRemoveAction(AnActionButtonRunnable action) {
    myRemoveAction = action;
    return this;
  }

  /**
   * Returns the decorator unchanged, since createPanel makes no Up or Down buttons here and there
   * is nothing to disable.
   */
  public ToolbarDecorator disableUpDownActions() {
    return this;
  }

  public JPanel createPanel() {
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    if (myAddAction != null) {
      buttons.add(new AnActionButton("Add", myAddAction));
    }
    if (myRemoveAction != null) {
      buttons.add(new AnActionButton("Remove", myRemoveAction));
    }
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(buttons, BorderLayout.NORTH);
    panel.add(new JScrollPane(myTable), BorderLayout.CENTER);
    return panel;
  }
}
