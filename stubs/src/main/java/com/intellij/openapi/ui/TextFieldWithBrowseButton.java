// Stands in for the host IDE's API: a text field with a browse button that picks a file into it.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;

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
    addActionListener(new BrowseFolderActionListener<>(title, description, this, project, descriptor, accessor));
  }

  public void addBrowseFolderListener(String title, String description, Project project, FileChooserDescriptor descriptor) {
    addBrowseFolderListener(title, description, project, descriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT);
  }

  public void addBrowseFolderListener(TextBrowseFolderListener listener) {
    listener.setOwnerComponent(this);
    addActionListener(listener);
  }

  public String getText() {
    return getTextField().getText();
  }

  public JTextField getTextField() {
    return getChildComponent();
  }

  public void setText(String text) {
    getTextField().setText(text);
  }

  /** A field whose text is not completed as a local path. */
  public static class NoPathCompletion extends TextFieldWithBrowseButton {
  }
}
