// Stands in for the host IDE's API: a computation giving a value.
package com.intellij.openapi.util;

public interface Computable<T> {
  T compute();
}
