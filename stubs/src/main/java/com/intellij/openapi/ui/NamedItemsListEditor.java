// Stands in for the host IDE's API: a master-details page over a list of named items: it edits clones of the items, adds, copies and removes items, and checks their names on apply.
package com.intellij.openapi.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.util.Cloner;
import gnu.trove.Equality;

import javax.swing.tree.TreePath;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * reset puts a clone of each listed item into its own node, with identity maps from clone to form
 * and from clone to original. isModified compares the count, each clone with its original through
 * the comparer, and each form; apply first refuses a blank name and only then applies every form.
 */
public abstract class NamedItemsListEditor<T> extends MasterDetailsComponent {
  private final Namer<T> myNamer;
  private final Cloner<T> myCloner;
  private final Equality<T> myComparer;
  private final List<T> myItems;
  private final Map<T, UnnamedConfigurable> myConfigurables = new IdentityHashMap<>();
  private final Map<T, T> myOriginals = new IdentityHashMap<>();

  /**
   * The factory argument is ignored here, so createItem gives null and Add does nothing unless a
   * subclass overrides it.
   */
  protected NamedItemsListEditor(Namer<T> namer, Supplier<T> factory, Cloner<T> cloner, Equality<T> comparer, List<T> items) {
    myNamer = namer;
    myCloner = cloner;
    myComparer = comparer;
    myItems = items;
  }

  protected abstract UnnamedConfigurable createConfigurable(T item);

  protected String subjDisplayName() {
    return "item";
  }

  protected T createItem() {
    return null;
  }

  /** The items as they are edited now, in the order they are listed. */
  public List<T> getCurrentItems() {
    List<T> result = new ArrayList<>();
    for (int i = 0; i < myRoot.getChildCount(); i++) {
      result.add(itemOf((MyNode)myRoot.getChildAt(i)));
    }
    return result;
  }

  public List<T> getItems() {
    return getCurrentItems();
  }

  @SuppressWarnings("unchecked")
  private T itemOf(MyNode node) {
    return (T)node.getConfigurable().getEditableObject();
  }

  public UnnamedConfigurable getItemConfigurable(T item) {
    return myConfigurables.get(item);
  }

  public T getSelectedItem() {
    TreePath path = myTree.getSelectionPath();
    return path == null ? null : itemOf((MyNode)path.getLastPathComponent());
  }

  public void selectItem(T item) {
    selectNodeInTree(findNodeByObject(myRoot, item), true);
  }

  private void addItemNode(T item) {
    UnnamedConfigurable configurable = createConfigurable(item);
    myConfigurables.put(item, configurable);
    addNode(new MyNode(new NamedConfigurable<>(item, myNamer, configurable, TREE_UPDATER)), myRoot);
  }

  public void onItemCreated(T item) {
    addItemNode(item);
    selectItem(item);
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void onItemDeleted(Object item) {
    MyNode node = findNodeByObject(myRoot, item);
    if (node != null) {
      removeNode(node);
    }
    myConfigurables.remove((T)item);
    myOriginals.remove((T)item);
  }

  @Override
  protected List<AnAction> createActions(boolean fromPopup) {
    List<AnAction> actions = new ArrayList<>();
    actions.add(new AnAction("Add", null, null) {
      @Override
      public void actionPerformed(AnActionEvent e) {
        T item = createItem();
        if (item != null) {
          onItemCreated(item);
        }
      }
    });
    actions.add(new MyDeleteAction(this));
    actions.add(new AnAction("Copy", null, null) {
      @Override
      public void actionPerformed(AnActionEvent e) {
        T selected = getSelectedItem();
        if (selected != null) {
          onItemCreated(myCloner.copyOf(selected));
        }
      }
    });
    return actions;
  }

  @Override
  public boolean isModified() {
    List<T> current = getCurrentItems();
    if (current.size() != myItems.size()) {
      return true;
    }
    for (T item : current) {
      T original = myOriginals.get(item);
      if (original == null || !myComparer.equals(original, item) || myConfigurables.get(item).isModified()) {
        return true;
      }
    }
    return false;
  }

  /** Applies each item's form; an item without a name is refused. */
  @Override
  public void apply() throws ConfigurationException {
    // Only empty names are checked; two items may carry the same name.
    for (T item : getCurrentItems()) {
      String name = myNamer.getName(item);
      if (name == null || name.trim().isEmpty()) {
        throw new ConfigurationException(subjDisplayName() + " name should not be empty");
      }
    }
    // Only the forms are applied; the edited clones are not written back into the list or onto the
    // original items, which the IDE's editor does on apply.
    for (T item : getCurrentItems()) {
      myConfigurables.get(item).apply();
    }
  }

  /** Lists clones of the items anew. */
  @Override
  public void reset() {
    myRoot.removeAllChildren();
    myConfigurables.clear();
    myOriginals.clear();
    for (T item : new ArrayList<>(myItems)) {
      T clone = myCloner.cloneOf(item);
      myOriginals.put(clone, item);
      addItemNode(clone);
    }
    ((javax.swing.tree.DefaultTreeModel)myTree.getModel()).reload();
    updateSelection(null);
  }
}
