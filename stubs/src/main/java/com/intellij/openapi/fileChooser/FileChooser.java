// Stands in for the host IDE's API: asks the user for files; no one answers here, so the choice is cancelled.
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
}
