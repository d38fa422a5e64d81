// Stands in for the host IDE's API: a copy of a module's content entries, written back by commit().
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

public class ModifiableRootModel {
  private final ModuleRootManager myManager;
  private final List<ContentEntry> myEntries;

  ModifiableRootModel(ModuleRootManager manager, List<ContentEntry> entries) {
    myManager = manager;
    myEntries = new ArrayList<>(entries);
  }

  public ContentEntry addContentEntry(VirtualFile file) {
    ContentEntry entry = new ContentEntry(file);
    myEntries.add(entry);
    return entry;
  }

  public void removeContentEntry(ContentEntry entry) {
    myEntries.remove(entry);
  }

  public void commit() {
    myManager.setContentEntries(myEntries);
  }
}
