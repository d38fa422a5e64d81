// Stands in for the host IDE's API: an iterator over nothing.
package com.intellij.util.containers;

import java.util.Collections;
import java.util.Iterator;

public final class EmptyIterator {
  private EmptyIterator() {
  }

  public static <T> Iterator<T> getInstance() {
    return Collections.emptyIterator();
  }
}
