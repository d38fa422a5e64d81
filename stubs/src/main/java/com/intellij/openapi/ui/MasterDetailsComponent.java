// Stands in for the host IDE's API: a settings page with a list (a tree) of items and a toolbar on the left, and the selected item's details on the right.
package com.intellij.openapi.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.util.Iconable;
import com.intellij.ui.treeStructure.Tree;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A split pane with a toolbar and a tree of MyNode items on the left and the selected item's
 * details on the right. Selecting a node calls updateSelection, which swaps in that item's
 * component; the toolbar gets one plain button per action from createActions, built once on the
 * first createComponent call.
 */
public abstract class MasterDetailsComponent implements Configurable {
  protected final MyNode myRoot = new MyNode(null);
  protected final Tree myTree = new Tree(new DefaultTreeModel(myRoot));
  protected final Runnable TREE_UPDATER = this::updateTree;
  private final JPanel myDetails = new JPanel(new BorderLayout());
  private JToolBar myToolbar;
  private JComponent myComponent;
  private boolean myShowIcons;

  /** A node of the list, holding the details of one item. */
  public static class MyNode extends DefaultMutableTreeNode {
    private boolean myDisplayInBold;

    public MyNode(NamedConfigurable<?> configurable) {
      super(configurable);
    }

    public NamedConfigurable<?> getConfigurable() {
      return (NamedConfigurable<?>)getUserObject();
    }

    public String getDisplayName() {
      return getConfigurable() == null ? "" : getConfigurable().getDisplayName();
    }

    public boolean isDisplayInBold() {
      return myDisplayInBold;
    }

    public void setDisplayInBold(boolean displayInBold) {
      myDisplayInBold = displayInBold;
    }

    @Override
    public String toString() {
      return getDisplayName();
    }
  }

  /** Removes the selected items. */
  public static class MyDeleteAction extends AnAction {
    private final MasterDetailsComponent myOwner;

    public MyDeleteAction(MasterDetailsComponent owner) {
      super("Remove", null, null);
      myOwner = owner;
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      TreePath[] paths = myOwner.myTree.getSelectionPaths();
      if (paths != null) {
        for (TreePath path : paths) {
          MyNode node = (MyNode)path.getLastPathComponent();
          myOwner.onItemDeleted(node.getConfigurable().getEditableObject());
        }
      }
    }
  }

  protected abstract void onItemDeleted(Object item);

  protected List<AnAction> createActions(boolean fromPopup) {
    return null;
  }

  public Tree getTree() {
    return myTree;
  }

  public JComponent getToolbar() {
    return myToolbar;
  }

  public void setShowIcons(boolean showIcons) {
    myShowIcons = showIcons;
  }

  protected String getEmptySelectionString() {
    return "";
  }

  protected Comparator<MyNode> getNodeComparator() {
    return Comparator.comparing(MyNode::getDisplayName, String.CASE_INSENSITIVE_ORDER);
  }

  /** Adds the node among the parent's children, in the order of the node comparator. */
  protected void addNode(MyNode nodeToAdd, MyNode parent) {
    int index = 0;
    while (index < parent.getChildCount() && getNodeComparator().compare((MyNode)parent.getChildAt(index), nodeToAdd) <= 0) {
      index++;
    }
    parent.insert(nodeToAdd, index);
    ((DefaultTreeModel)myTree.getModel()).reload(parent);
  }

  protected void removeNode(MyNode node) {
    ((DefaultTreeModel)myTree.getModel()).removeNodeFromParent(node);
  }

  /**
   * Only the root's direct children are searched in this stub, not deeper levels of the tree.
   */
  protected MyNode findNodeByObject(TreeNode root, Object editableObject) {
    for (int i = 0; i < root.getChildCount(); i++) {
      MyNode node = (MyNode)root.getChildAt(i);
      if (node.getConfigurable() != null && node.getConfigurable().getEditableObject().equals(editableObject)) {
        return node;
      }
    }
    return null;
  }

  protected void selectNodeInTree(TreeNode node, boolean requestFocus) {
    if (node != null) {
      myTree.setSelectionPath(new TreePath(((DefaultMutableTreeNode)node).getPath()));
      if (requestFocus) {
        myTree.requestFocusInWindow();
      }
    }
  }

  /** Shows the details of the selected item, or the empty-selection text. */
  protected void updateSelection(NamedConfigurable configurable) {
    myDetails.removeAll();
    myDetails.add(configurable == null ? new JLabel(getEmptySelectionString(), JLabel.CENTER) : configurable.createComponent(), BorderLayout.CENTER);
    myDetails.revalidate();
    myDetails.repaint();
  }

  private void updateTree() {
    DefaultTreeModel model = (DefaultTreeModel)myTree.getModel();
    for (int i = 0; i < myRoot.getChildCount(); i++) {
      model.nodeChanged(myRoot.getChildAt(i));
    }
  }

  @Override
  public JComponent createComponent() {
    if (myComponent == null) {
      myTree.setRootVisible(false);
      myTree.setCellRenderer(new DefaultTreeCellRenderer() {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                                      boolean focus) {
          super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, focus);
          if (value instanceof MyNode node && node.getConfigurable() != null) {
            setFont(getFont().deriveFont(node.isDisplayInBold() ? Font.BOLD : Font.PLAIN));
            if (myShowIcons && node.getConfigurable().getConfigurable() instanceof Iconable iconable) {
              setIcon(iconable.getIcon(0));
            }
          }
          return this;
        }
      });
      myTree.addTreeSelectionListener(e -> {
        TreePath path = myTree.getSelectionPath();
        updateSelection(path == null ? null : ((MyNode)path.getLastPathComponent()).getConfigurable());
      });
      myToolbar = new JToolBar();
      myToolbar.setFloatable(false);
      List<AnAction> actions = createActions(false);
      for (AnAction action : actions == null ? new ArrayList<AnAction>() : actions) {
        JButton button = new JButton(action.getTemplatePresentation().getText());
        // Each button runs its action with an empty data context, and the actions' update methods
        // are never called, so the buttons are not enabled or hidden the way an IDE action toolbar
        // does it.
        button.addActionListener(e -> action.actionPerformed(new AnActionEvent(Map.of(), new Presentation())));
        myToolbar.add(button);
      }
      JPanel left = new JPanel(new BorderLayout());
      left.add(myToolbar, BorderLayout.NORTH);
      left.add(new JScrollPane(myTree), BorderLayout.CENTER);
      updateSelection(null);
      myComponent = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, myDetails);
      ((JSplitPane)myComponent).setDividerLocation(200);
    }
    return myComponent;
  }

  /**
   * The body is empty in this stub, so the tree, the details and the item components are kept and
   * nothing is disposed.
   */
  @Override
  public void disposeUIResources() {
  }
}
