// Stands in for the host IDE's API: extra files to index (point com.intellij.indexedRootsProvider).
package com.intellij.util.indexing;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Set;

public abstract class IndexableSetContributor {
  public abstract Set<VirtualFile> getAdditionalRootsToIndex();
}
