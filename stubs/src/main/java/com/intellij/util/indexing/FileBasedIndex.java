// Stands in for the host IDE's API: the file index; there is none here, a rebuild request is noted on the console.
package com.intellij.util.indexing;

public class FileBasedIndex {
  private static final FileBasedIndex INSTANCE = new FileBasedIndex();

  public static FileBasedIndex getInstance() {
    return INSTANCE;
  }

  public <K> boolean processAllKeys(ID<K, ?> indexId, com.intellij.util.Processor<? super K> processor, com.intellij.openapi.project.Project project) {
    // Visits no key, unlike the host's index.
    return true;
  }

  public <K, V> boolean processValues(ID<K, V> indexId, K dataKey, com.intellij.openapi.vfs.VirtualFile inFile, ValueProcessor<? super V> processor,
                                      com.intellij.psi.search.GlobalSearchScope filter) {
    return true;
  }

  public interface ValueProcessor<V> {
    boolean process(com.intellij.openapi.vfs.VirtualFile file, V value);
  }

  public void scheduleRebuild(ID<?, ?> indexId, Throwable cause) {
    System.out.println("[index] rebuild of " + indexId + " requested");
  }
}
