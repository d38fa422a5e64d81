// Stands in for the host IDE's API: array constants.
package com.intellij.util;

public final class ArrayUtil {
  public static final String[] EMPTY_STRING_ARRAY = new String[0];

  /**
   * A null collection throws here; the IDE's version returns the empty array.
   */
  public static String[] toStringArray(java.util.Collection<String> collection) {
    return collection.toArray(EMPTY_STRING_ARRAY);
  }

  private ArrayUtil() {
  }

  public static <T> int indexOf(T[] array, T element) {
    for (int i = 0; i < array.length; i++) {
      if (java.util.Objects.equals(array[i], element)) {
        return i;
      }
    }
    return -1;
  }

  public static <T> boolean contains(T element, T[] array) {
    return indexOf(array, element) >= 0;
  }
}
