// Stands in for the host IDE's API: the results of a search, handed to a processor.
package com.intellij.util;

import java.util.Collection;

public interface Query<T> {
  Collection<T> findAll();

  default boolean forEach(Processor<? super T> processor) {
    for (T t : findAll()) {
      if (!processor.process(t)) {
        return false;
      }
    }
    return true;
  }
}
