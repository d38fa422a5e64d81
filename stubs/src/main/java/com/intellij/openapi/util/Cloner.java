// Stands in for the host IDE's API: makes clones (same identity) and copies (new identity) of list items.
package com.intellij.openapi.util;

public interface Cloner<T> {
  T cloneOf(T item);

  T copyOf(T item);
}
