// Stands in for the host IDE's API: a component whose state the host stores.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
  T getState();

  void loadState(T state);
}
