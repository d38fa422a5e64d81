// Stands in for the host IDE's API: a file chooser for files with the given extensions.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

public class FileTypeDescriptor extends FileChooserDescriptor {
  private final List<String> myExtensions;

  public FileTypeDescriptor(String title, String... extensions) {
    super(true, false, false, true, false, false);
    myExtensions = List.of(extensions);
  }

  @Override
  public boolean isFileSelectable(VirtualFile file) {
    return !file.isDirectory() && myExtensions.stream().anyMatch(ext -> file.getName().endsWith("." + ext));
  }
}
