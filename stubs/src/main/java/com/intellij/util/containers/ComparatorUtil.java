// Stands in for the host IDE's API: comparison helpers.
package com.intellij.util.containers;

import java.util.Objects;

public final class ComparatorUtil {
  private ComparatorUtil() {
  }

  public static <T> boolean equalsNullable(T a, T b) {
    return Objects.equals(a, b);
  }
}
