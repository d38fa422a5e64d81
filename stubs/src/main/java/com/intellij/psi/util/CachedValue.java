// Stands in for the host IDE's API: a value kept until what it depends on changes.
package com.intellij.psi.util;

public interface CachedValue<T> {
  T getValue();
}
