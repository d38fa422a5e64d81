// Stands in for the host IDE's API: picks a file with the file chooser into the text field it is added to.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class TextBrowseFolderListener implements ActionListener {
  private final FileChooserDescriptor myDescriptor;
  private final Project myProject;
  private TextFieldWithBrowseButton myComponent;

  public TextBrowseFolderListener(FileChooserDescriptor descriptor, Project project) {
    myDescriptor = descriptor;
    myProject = project;
  }

  void setOwnerComponent(TextFieldWithBrowseButton component) {
    myComponent = component;
  }

  protected TextFieldWithBrowseButton getComponent() {
    return myComponent;
  }

  protected void onFileChosen(VirtualFile chosenFile) {
    myComponent.setText(chosenFile.getPath());
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Nothing is preselected here, unlike the host's listener, which opens the chooser at the path
    // already in the field.
    VirtualFile file = FileChooser.chooseFile(myDescriptor, myComponent, myProject, null);
    if (file != null) {
      onFileChosen(file);
    }
  }
}
