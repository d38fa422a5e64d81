// Stands in for the host IDE's API: a condition on an element.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;

public interface ElementPattern<T> {
  boolean accepts(Object o, ProcessingContext context);

  default boolean accepts(Object o) {
    return accepts(o, new ProcessingContext());
  }
}
