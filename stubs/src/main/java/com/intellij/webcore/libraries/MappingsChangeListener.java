// Stands in for the host IDE's API: hears when a library is associated with a file or taken off it.
package com.intellij.webcore.libraries;

import com.intellij.openapi.vfs.VirtualFile;

public interface MappingsChangeListener {
  void onAssociated(VirtualFile file, String libName, boolean isPredefined);

  void onDisassociated(VirtualFile file, String libName);
}
