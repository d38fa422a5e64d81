// Stands in for the host IDE's API: processes items one by one; false stops.
package com.intellij.util;

public interface Processor<T> {
  boolean process(T t);
}
