// Stands in for the host IDE's API: produces a value.
package com.intellij.util;

public interface NotNullProducer<T> {
  T produce();
}
