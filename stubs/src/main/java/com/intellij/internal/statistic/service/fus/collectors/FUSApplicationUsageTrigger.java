// Stands in for the host IDE's API: counts feature usage; no statistics are kept here.
package com.intellij.internal.statistic.service.fus.collectors;

public final class FUSApplicationUsageTrigger {
  private static final FUSApplicationUsageTrigger INSTANCE = new FUSApplicationUsageTrigger();

  public static FUSApplicationUsageTrigger getInstance() {
    return INSTANCE;
  }

  public void trigger(Class<?> collector, String feature) {
  }
}
