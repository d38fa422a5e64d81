// Stands in for the host IDE's API: virtual file helpers.
package com.intellij.openapi.vfs;

import java.util.Collection;

public class VfsUtilCore {
  public static VirtualFile[] toVirtualFileArray(Collection<? extends VirtualFile> files) {
    return files.toArray(VirtualFile.EMPTY_ARRAY);
  }
}
