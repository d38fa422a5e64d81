// Stands in for the host IDE's API: a combo box with a browse button that picks a folder into it.
package com.intellij.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class ComboboxWithBrowseButton extends JPanel {
  private final JComboBox<Object> myComboBox = new JComboBox<>();
  private final JButton myButton = new JButton("...");

  public ComboboxWithBrowseButton() {
    super(new BorderLayout());
    add(myComboBox, BorderLayout.CENTER);
    add(myButton, BorderLayout.EAST);
  }

  public JComboBox<Object> getComboBox() {
    return myComboBox;
  }

  public void addBrowseFolderListener(Project project, FileChooserDescriptor descriptor) {
    myButton.addActionListener(e -> {
      JFileChooser chooser = new JFileChooser();
      // This stub uses a Swing chooser in place of the IDE's and reads only the folder flag of the
      // descriptor, so a descriptor that also allows files gets folders only.
      chooser.setFileSelectionMode(descriptor.isChooseFolders() ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        myComboBox.getEditor().setItem(chooser.getSelectedFile().getAbsolutePath());
      }
    });
  }
}
