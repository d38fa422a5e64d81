// Stands in for the host IDE's API: conditions for filtering.
package com.intellij.util.containers;

import com.intellij.openapi.util.Condition;

public final class FilteringIterator {
  private FilteringIterator() {
  }

  public static <T> Condition<T> instanceOf(Class<?> aClass) {
    return aClass::isInstance;
  }
}
