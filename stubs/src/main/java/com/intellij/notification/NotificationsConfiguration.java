// Stands in for the host IDE's API: how each notification group shows; kept in memory here.
package com.intellij.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationsConfiguration {
  private static final NotificationsConfiguration INSTANCE = new NotificationsConfiguration();

  private final Map<String, NotificationDisplayType> myDisplayTypes = new ConcurrentHashMap<>();

  public static NotificationsConfiguration getNotificationsConfiguration() {
    return INSTANCE;
  }

  public void changeSettings(String groupId, NotificationDisplayType displayType, boolean shouldLog, boolean shouldReadAloud) {
    myDisplayTypes.put(groupId, displayType);
  }
}
