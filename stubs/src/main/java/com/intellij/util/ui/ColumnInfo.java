// Stands in for the host IDE's API: a column of a list table: its name, how it shows, edits and sorts an item.
package com.intellij.util.ui;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import java.util.Comparator;

public abstract class ColumnInfo<Item, Aspect> {
  private final String myName;

  public ColumnInfo(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  public abstract Aspect valueOf(Item item);

  public boolean isCellEditable(Item item) {
    return false;
  }

  public void setValue(Item item, Aspect value) {
  }

  public TableCellEditor getEditor(Item item) {
    return null;
  }

  public TableCellRenderer getRenderer(Item item) {
    return null;
  }

  public Comparator<Item> getComparator() {
    return null;
  }

  public int getWidth(JTable table) {
    return -1;
  }
}
