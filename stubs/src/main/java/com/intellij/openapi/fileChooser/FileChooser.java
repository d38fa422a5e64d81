// Stands in for the host IDE's API: lets the user pick a file or folder (a Swing file chooser; none without a display).
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JFileChooser;
import java.awt.Component;
import java.awt.GraphicsEnvironment;

public final class FileChooser {
  private FileChooser() {
  }

  public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Component parent, Project project, VirtualFile toSelect) {
    if (GraphicsEnvironment.isHeadless()) {
      return null;
    }
    JFileChooser chooser = new JFileChooser(toSelect == null ? null : toSelect.toNioPath().toFile());
    chooser.setDialogTitle(descriptor.getTitle());
    chooser.setFileHidingEnabled(false);
    chooser.setFileSelectionMode(descriptor.isChooseFolders() ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
    if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
      return null;
    }
    return LocalFileSystem.getInstance().findFileByIoFile(chooser.getSelectedFile());
  }
}
