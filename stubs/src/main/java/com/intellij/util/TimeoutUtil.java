// Stands in for the host IDE's API: time helpers.
package com.intellij.util;

import java.util.concurrent.TimeUnit;

public final class TimeoutUtil {
  private TimeoutUtil() {
  }

  public static long getDurationMillis(long startNanoTime) {
    return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanoTime);
  }
}
