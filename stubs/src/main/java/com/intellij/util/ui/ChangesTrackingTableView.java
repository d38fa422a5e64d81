// Stands in for the host IDE's API: a table view that tells when a cell editor's value changes and when editing stops.
package com.intellij.util.ui;

import com.intellij.ui.table.TableView;

import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import java.awt.Component;

public abstract class ChangesTrackingTableView<T> extends TableView<T> {
  protected abstract void onCellValueChanged(int row, int column, Object value);

  protected abstract void onEditingStopped();

  @Override
  public Component prepareEditor(TableCellEditor editor, int row, int column) {
    Component component = super.prepareEditor(editor, row, column);
    if (component instanceof javax.swing.text.JTextComponent text) {
      text.getDocument().addDocumentListener(new com.intellij.ui.DocumentAdapter() {
        @Override
        protected void textChanged(javax.swing.event.DocumentEvent e) {
          onCellValueChanged(row, column, text.getText());
        }
      });
    }
    return component;
  }

  @Override
  public void editingStopped(ChangeEvent e) {
    super.editingStopped(e);
    onEditingStopped();
  }
}
