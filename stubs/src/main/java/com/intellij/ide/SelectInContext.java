// Stands in for the host IDE's API: what Select In selects.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.vfs.VirtualFile;

public interface SelectInContext {
  DataKey<SelectInContext> DATA_KEY = DataKey.create("SelectInContext");

  VirtualFile getVirtualFile();
}
