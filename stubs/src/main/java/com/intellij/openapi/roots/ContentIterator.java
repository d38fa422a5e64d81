// Stands in for the host IDE's API: visits files and folders of the project's content; false stops the visit.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

public interface ContentIterator {
  boolean processFile(VirtualFile fileOrDir);
}
