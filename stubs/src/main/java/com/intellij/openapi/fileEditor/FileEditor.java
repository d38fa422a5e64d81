// Stands in for the host IDE's API: an editor opened on a file.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileEditor extends UserDataHolder {
  VirtualFile getFile();
}
