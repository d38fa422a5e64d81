package com.jetbrains.plugins.webDeployment;

/** The group that usage counts of the server settings page are reported under; its class names the group. */
public final class ServerSettingsUsageTriggerCollector {
  /**
   * No instances; only the class itself is used.
   */
  private ServerSettingsUsageTriggerCollector() {
  }
}
