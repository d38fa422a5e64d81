// Stands in for the host IDE's API: a value computed on first use.
package com.intellij.openapi.util;

public abstract class NotNullLazyValue<T> {
  private T myValue;

  protected abstract T compute();

  public T getValue() {
    if (myValue == null) {
      myValue = compute();
    }
    return myValue;
  }
}
