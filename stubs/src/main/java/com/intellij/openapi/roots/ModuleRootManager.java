// Stands in for the host IDE's API: a module's content entries, first the project folder.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

public class ModuleRootManager {
  private volatile List<ContentEntry> myEntries = new ArrayList<>();

  public ModuleRootManager(Project project) {
    VirtualFile baseDir = LocalFileSystem.getInstance().findFileByPath(project.getBasePath());
    if (baseDir != null) {
      myEntries.add(new ContentEntry(baseDir));
    }
  }

  public static ModuleRootManager getInstance(Module module) {
    return module.getRootManager();
  }

  public ContentEntry[] getContentEntries() {
    return myEntries.toArray(new ContentEntry[0]);
  }

  public VirtualFile[] getContentRoots() {
    return myEntries.stream().map(ContentEntry::getFile).toArray(VirtualFile[]::new);
  }

  public ModifiableRootModel getModifiableModel() {
    return new ModifiableRootModel(this, myEntries);
  }

  /**
   * Commit only swaps the list here; the IDE also needs a write action and notifies root
   * listeners.
   */
  void setContentEntries(List<ContentEntry> entries) {
    myEntries = new ArrayList<>(entries);
  }
}
