// Stands in for the host IDE's API: the node interpreter path part of the Node.js settings, and NODE_PATH folders as virtual files.
package com.intellij.javascript.nodejs;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface NodePathSettings {
  String getInterpreterPath();

  static List<VirtualFile> toVirtualFiles(List<File> files) {
    List<VirtualFile> result = new ArrayList<>();
    for (File file : files) {
      VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByIoFile(file);
      if (virtualFile != null) {
        result.add(virtualFile);
      }
    }
    return result;
  }
}
