// Stands in for the host IDE's API: edits a table cell in a text field with a browse button that picks a local folder.
package com.intellij.util.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;

import javax.swing.JTable;
import java.awt.Component;
import java.awt.event.ActionListener;

public class LocalPathCellEditor extends AbstractTableCellEditor {
  private final String myTitle;
  private final Project myProject;
  protected TextFieldWithBrowseButton myComponent;

  public LocalPathCellEditor(String title, Project project) {
    myTitle = title;
    myProject = project;
  }

  public LocalPathCellEditor(Project project) {
    this(null, project);
  }

  @Override
  public Object getCellEditorValue() {
    return myComponent.getText();
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    myComponent = new TextFieldWithBrowseButton();
    myComponent.setText((String)value);
    myComponent.addActionListener(createActionListener(table));
    return myComponent;
  }

  protected ActionListener createActionListener(JTable table) {
    return new TextFieldWithBrowseButton.BrowseFolderActionListener<>(myTitle, null, myComponent, myProject,
                                                                      FileChooserDescriptorFactory.createSingleFolderDescriptor(),
                                                                      com.intellij.openapi.ui.TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT);
  }
}
