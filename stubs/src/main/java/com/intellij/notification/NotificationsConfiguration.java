// Stands in for the host IDE's API: how each notification group shows; changing it does nothing here.
package com.intellij.notification;

public class NotificationsConfiguration {
  private static final NotificationsConfiguration INSTANCE = new NotificationsConfiguration();

  public static NotificationsConfiguration getNotificationsConfiguration() {
    return INSTANCE;
  }

  public void changeSettings(String groupId, NotificationDisplayType displayType, boolean shouldLog, boolean shouldReadAloud) {
  }
}
