// Stands in for the host IDE's API: names and renames the items of a named items list.
package com.intellij.openapi.ui;

public interface Namer<T> {
  String getName(T item);

  boolean canRename(T item);

  void setName(T item, String name);
}
