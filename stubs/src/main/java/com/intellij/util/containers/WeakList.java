// Stands in for the host IDE's API: a collection whose elements go once nothing else keeps them.
package com.intellij.util.containers;

import java.util.AbstractCollection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public class WeakList<T> extends AbstractCollection<T> {
  /**
   * Unlike the host's list, duplicates merge in this stub.
   */
  private final Set<T> myElements = Collections.newSetFromMap(new WeakHashMap<>());

  @Override
  public boolean add(T element) {
    return myElements.add(element);
  }

  @Override
  public Iterator<T> iterator() {
    return myElements.iterator();
  }

  @Override
  public int size() {
    return myElements.size();
  }
}
