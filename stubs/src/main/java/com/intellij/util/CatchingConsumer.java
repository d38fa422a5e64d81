// Stands in for the host IDE's API: takes a result or the exception that came instead.
package com.intellij.util;

public interface CatchingConsumer<T, E extends Exception> {
  void consume(T t);

  void consume(E e);
}
