package com.jetbrains.nodejs;

import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.indexing.IndexableSetContributor;

import gnu.trove.THashSet;

import java.net.URL;
import java.util.Arrays;
import java.util.Set;

/**
 * Makes sure IntelliJ knows about NodeJS standard library
 */
public class NodeJSIndexableSetContributor extends IndexableSetContributor {

  private static Set<VirtualFile> files;

  static {
    // Loaded from the class path next to this class; this one file is both indexed
    // and returned by getFiles. The assert only runs with assertions enabled.
    final URL url = NodeJSIndexableSetContributor.class.getResource("NodeJSSymbols.js");
    final VirtualFile file = VfsUtil.findFileByURL(url);
    assert file != null : "Broken install";
    files = new THashSet<VirtualFile>(Arrays.asList(file));
  }

  public Set<VirtualFile> getAdditionalRootsToIndex() {
    return files;
  }

  public static Set<VirtualFile> getFiles() {
    return files;
  }

}
