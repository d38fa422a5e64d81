// Stands in for the host IDE's API: a consumer.
package com.intellij.util;

public interface Consumer<T> {
  void consume(T t);
}
