// Stands in for the host IDE's API: array constants.
package com.intellij.util;

public final class ArrayUtil {
  public static final String[] EMPTY_STRING_ARRAY = new String[0];

  public static String[] toStringArray(java.util.Collection<String> collection) {
    return collection.toArray(EMPTY_STRING_ARRAY);
  }

  private ArrayUtil() {
  }
}
