// Stands in for the host IDE's API: a text field with a browse button that picks a file into it.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;

public class TextFieldWithBrowseButton extends JPanel {
  private final JTextField myTextField;
  private final JButton myButton = new JButton("...");

  public TextFieldWithBrowseButton() {
    this(new JTextField());
  }

  public TextFieldWithBrowseButton(JTextField textField) {
    super(new BorderLayout());
    myTextField = textField;
    add(textField, BorderLayout.CENTER);
    add(myButton, BorderLayout.EAST);
  }

  public void addBrowseFolderListener(String title, String description, Project project, FileChooserDescriptor descriptor,
                                      TextComponentAccessor<JTextField> accessor) {
    myButton.addActionListener(e -> {
      JFileChooser chooser = new JFileChooser(accessor.getText(myTextField));
      chooser.setDialogTitle(title);
      chooser.setFileSelectionMode(descriptor.isChooseFolders() ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        accessor.setText(myTextField, chooser.getSelectedFile().getAbsolutePath());
      }
    });
  }

  public String getText() {
    return myTextField.getText();
  }

  public void addBrowseFolderListener(String title, String description, Project project, FileChooserDescriptor descriptor) {
    addBrowseFolderListener(title, description, project, descriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT);
  }

  public JTextField getTextField() {
    return myTextField;
  }

  public void setText(String text) {
    myTextField.setText(text);
  }
}
