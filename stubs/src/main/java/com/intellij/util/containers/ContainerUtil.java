// Stands in for the host IDE's API: collection helpers.
package com.intellij.util.containers;

import com.intellij.util.Function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ContainerUtil {
  private ContainerUtil() {
  }

  public static <T> T getFirstItem(java.util.List<T> items) {
    return items == null || items.isEmpty() ? null : items.get(0);
  }

  public static <T> ArrayList<T> newArrayList() {
    return new ArrayList<>();
  }

  @SafeVarargs
  public static <T> ArrayList<T> newArrayList(T... elements) {
    return new ArrayList<>(Arrays.asList(elements));
  }

  public static <T, V> List<V> map(Collection<? extends T> collection, Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>(collection.size());
    for (T t : collection) {
      result.add(mapping.fun(t));
    }
    return result;
  }

  public static boolean isEmpty(Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  public static <T> java.util.Set<T> newConcurrentSet() {
    return java.util.concurrent.ConcurrentHashMap.newKeySet();
  }

  public static <T> List<T> createLockFreeCopyOnWriteList() {
    return new CopyOnWriteArrayList<>();
  }

  public static <T> ArrayList<T> newArrayListWithExpectedSize(int size) {
    return new ArrayList<>(size);
  }

  public static <T> ArrayList<T> newArrayListWithCapacity(int size) {
    return new ArrayList<>(size);
  }

  @SafeVarargs
  public static <T> void addAll(Collection<? super T> collection, T... elements) {
    collection.addAll(Arrays.asList(elements));
  }

  public static <T> List<T> filter(Collection<? extends T> collection, com.intellij.openapi.util.Condition<? super T> condition) {
    List<T> result = new ArrayList<>();
    for (T item : collection) {
      if (condition.value(item)) {
        result.add(item);
      }
    }
    return result;
  }

  public static <T> List<T> emptyList() {
    // List.of() throws NullPointerException from contains(null) or indexOf(null), whereas the
    // IDE's empty list, from Collections.emptyList(), returns false or -1.
    return List.of();
  }

  public static <T> List<T> filter(T[] items, com.intellij.openapi.util.Condition<? super T> condition) {
    return filter(Arrays.asList(items), condition);
  }

  /** Adds the element; it is removed again when the parent is disposed. */
  public static <T> void add(T element, Collection<T> collection, com.intellij.openapi.Disposable parentDisposable) {
    collection.add(element);
    com.intellij.openapi.util.Disposer.register(parentDisposable, () -> collection.remove(element));
  }
}
