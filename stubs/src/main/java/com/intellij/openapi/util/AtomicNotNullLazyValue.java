// Stands in for the host IDE's API: a value computed once on first use.
package com.intellij.openapi.util;

public abstract class AtomicNotNullLazyValue<T> {
  private volatile T myValue;

  protected abstract T compute();

  public T getValue() {
    T value = myValue;
    if (value == null) {
      synchronized (this) {
        value = myValue;
        if (value == null) {
          myValue = value = compute();
        }
      }
    }
    return value;
  }
}
