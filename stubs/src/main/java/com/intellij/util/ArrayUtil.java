// Stands in for the host IDE's API: array constants.
package com.intellij.util;

public final class ArrayUtil {
  public static final String[] EMPTY_STRING_ARRAY = new String[0];

  private ArrayUtil() {
  }

  public static <T> boolean contains(T element, T[] array) {
    return java.util.Arrays.asList(array).contains(element);
  }
}
