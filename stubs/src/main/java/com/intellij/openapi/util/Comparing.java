// Stands in for the host IDE's API: null-safe comparisons.
package com.intellij.openapi.util;

import java.util.Objects;

public final class Comparing {
  private Comparing() {
  }

  public static boolean equal(Object first, Object second) {
    return Objects.equals(first, second);
  }

  /** Equal strings, null counting as empty. */
  public static boolean strEqual(String first, String second) {
    return Objects.equals(first == null ? "" : first, second == null ? "" : second);
  }
}
