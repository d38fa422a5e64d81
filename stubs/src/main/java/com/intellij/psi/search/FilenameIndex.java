// Stands in for the host IDE's API: the index of file names; there is no index here, so nothing is found in it.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.indexing.ID;

import java.util.Collection;
import java.util.List;

public final class FilenameIndex {
  public static final ID<String, Void> NAME = ID.create("FilenameIndex");

  private FilenameIndex() {
  }

  public static Collection<VirtualFile> getVirtualFilesByName(Project project, String name, GlobalSearchScope scope) {
    return List.of();
  }
}
