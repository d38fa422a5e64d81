// Stands in for the host IDE's API: a table model whose rows are the items of a list and whose columns are column infos.
package com.intellij.util.ui;

import javax.swing.table.AbstractTableModel;
import java.util.List;

public class ListTableModel<Item> extends AbstractTableModel {
  private final ColumnInfo<Item, ?>[] myColumns;
  private final List<Item> myItems;

  /**
   * The sorted column index is ignored in this stub, unlike the IDE's model, which keeps it as the
   * column the rows are sorted by.
   */
  public ListTableModel(ColumnInfo<Item, ?>[] columns, List<Item> items, int sortedColumn) {
    myColumns = columns;
    myItems = items;
  }

  public ColumnInfo<Item, ?>[] getColumnInfos() {
    return myColumns;
  }

  public Item getItem(int row) {
    return myItems.get(row);
  }

  public void removeRow(int row) {
    myItems.remove(row);
    fireTableRowsDeleted(row, row);
  }

  @Override
  public int getRowCount() {
    return myItems.size();
  }

  @Override
  public int getColumnCount() {
    return myColumns.length;
  }

  @Override
  public String getColumnName(int column) {
    return myColumns[column].getName();
  }

  @Override
  public Object getValueAt(int row, int column) {
    return myColumns[column].valueOf(myItems.get(row));
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    return myColumns[column].isCellEditable(myItems.get(row));
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setValueAt(Object value, int row, int column) {
    ((ColumnInfo<Item, Object>)myColumns[column]).setValue(myItems.get(row), value);
    fireTableCellUpdated(row, column);
  }
}
