// Stands in for the host IDE's API: a table over a list table model.
package com.intellij.ui.table;

import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class TableView<Item> extends JTable {
  /**
   * Only sets the model; unlike the IDE's table, it does not then size the columns from the column
   * infos.
   */
  public void setModelAndUpdateColumns(ListTableModel<Item> model) {
    setModel(model);
  }

  @SuppressWarnings("unchecked")
  public ListTableModel<Item> getListTableModel() {
    return (ListTableModel<Item>)getModel();
  }

  public void stopEditing() {
    TableCellEditor editor = getCellEditor();
    if (editor != null) {
      editor.stopCellEditing();
    }
  }

  private ColumnInfo<Item, ?> column(int column) {
    return getListTableModel().getColumnInfos()[convertColumnIndexToModel(column)];
  }

  @Override
  public TableCellEditor getCellEditor(int row, int column) {
    TableCellEditor editor = column(column).getEditor(getListTableModel().getItem(convertRowIndexToModel(row)));
    return editor != null ? editor : super.getCellEditor(row, column);
  }

  @Override
  public TableCellRenderer getCellRenderer(int row, int column) {
    TableCellRenderer renderer = column(column).getRenderer(getListTableModel().getItem(convertRowIndexToModel(row)));
    return renderer != null ? renderer : super.getCellRenderer(row, column);
  }
}
