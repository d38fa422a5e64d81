// Stands in for the host IDE's API: an editor of a file, as a component, with user data.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;

public interface FileEditor extends UserDataHolder {
  JComponent getComponent();

  default VirtualFile getFile() {
    return null;
  }
}
