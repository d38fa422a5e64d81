// Stands in for the host IDE's API: the file index; there is none here, a rebuild request is noted on the console.
package com.intellij.util.indexing;

public class FileBasedIndex {
  private static final FileBasedIndex INSTANCE = new FileBasedIndex();

  public static FileBasedIndex getInstance() {
    return INSTANCE;
  }

  public void scheduleRebuild(ID<?, ?> indexId, Throwable cause) {
    System.out.println("[index] rebuild of " + indexId + " requested");
  }
}
