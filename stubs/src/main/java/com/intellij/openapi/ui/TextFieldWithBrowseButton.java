// Stands in for the host IDE's API: a text field with a browse button that picks a file into it.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;

import javax.swing.JFileChooser;
import javax.swing.JTextField;

public class TextFieldWithBrowseButton extends ComponentWithBrowseButton<JTextField> {
  public TextFieldWithBrowseButton() {
    this(new JTextField());
  }

  public TextFieldWithBrowseButton(JTextField textField) {
    super(textField);
  }

  public void addBrowseFolderListener(String title, String description, Project project, FileChooserDescriptor descriptor,
                                      TextComponentAccessor<JTextField> accessor) {
    addActionListener(e -> {
      JFileChooser chooser = new JFileChooser(accessor.getText(getTextField()));
      chooser.setDialogTitle(title);
      chooser.setFileSelectionMode(descriptor.isChooseFolders() ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        accessor.setText(getTextField(), chooser.getSelectedFile().getAbsolutePath());
      }
    });
  }

  public String getText() {
    return getTextField().getText();
  }

  public void addBrowseFolderListener(String title, String description, Project project, FileChooserDescriptor descriptor) {
    addBrowseFolderListener(title, description, project, descriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT);
  }

  public JTextField getTextField() {
    return getChildComponent();
  }

  public void setText(String text) {
    getTextField().setText(text);
  }
}
