// Stands in for the host IDE's API: asks the user for files; chooseFiles is answered by nobody here, so that choice is cancelled; chooseFile shows a Swing file chooser where there is a display.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

public final class FileChooser {
  private FileChooser() {
  }

  public interface FileChooserConsumer {
    void consume(List<VirtualFile> files);

    void cancelled();
  }

  public static void chooseFiles(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect, FileChooserConsumer consumer) {
    System.out.println("[" + descriptor.getTitle() + "] " + descriptor.getDescription());
    consumer.cancelled();
  }

  /** Lets the user pick a file or folder in a Swing file chooser; without a display nobody is asked and it gives null. */
  public static VirtualFile chooseFile(FileChooserDescriptor descriptor, java.awt.Component parent, Project project, VirtualFile toSelect) {
    if (java.awt.GraphicsEnvironment.isHeadless()) {
      return null;
    }
    javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(toSelect == null ? null : toSelect.toNioPath().toFile());
    chooser.setDialogTitle(descriptor.getTitle());
    chooser.setFileHidingEnabled(false);
    chooser.setFileSelectionMode(descriptor.isChooseFolders() ? javax.swing.JFileChooser.DIRECTORIES_ONLY : javax.swing.JFileChooser.FILES_ONLY);
    if (chooser.showOpenDialog(parent) != javax.swing.JFileChooser.APPROVE_OPTION) {
      return null;
    }
    return com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByIoFile(chooser.getSelectedFile());
  }
}
