// Stands in for the host IDE's API: counts a feature's use for usage statistics, which are not collected here.
package com.intellij.internal.statistic;

public final class UsageTrigger {
  private UsageTrigger() {
  }

  public static void trigger(String feature) {
  }
}
