// Stands in for the host IDE's API: gives a value.
package com.intellij.openapi.util;

public interface Getter<T> {
  T get();
}
