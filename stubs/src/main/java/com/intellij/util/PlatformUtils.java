// Stands in for the host IDE's API: which product of the platform runs; none of the named ones here.
package com.intellij.util;

public final class PlatformUtils {
  private PlatformUtils() {
  }

  public static boolean isWebStorm() {
    return false;
  }
}
