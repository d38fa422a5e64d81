// Stands in for the host IDE's API: the id of the JavaScript entries index.
package com.intellij.lang.javascript.index;

import com.intellij.util.indexing.ID;

public final class JSEntryIndex {
  public static final ID<String, Void> INDEX_ID = ID.create("js.index");

  private JSEntryIndex() {
  }
}
