// Stands in for the host IDE's API: a consumer that may throw.
package com.intellij.util;

public interface ThrowableConsumer<T, E extends Throwable> {
  void consume(T t) throws E;
}
