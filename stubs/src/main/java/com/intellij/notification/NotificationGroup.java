// Stands in for the host IDE's API: a group of notifications.
package com.intellij.notification;

/**
 * Keeps only the display id; unlike the host IDE, the display type, log flag and tool window id
 * are ignored, and any subtitle is dropped.
 */
public class NotificationGroup {
  private final String myDisplayId;

  public NotificationGroup(String displayId, NotificationDisplayType displayType, boolean logByDefault, String toolWindowId) {
    myDisplayId = displayId;
  }

  public static NotificationGroup toolWindowGroup(String displayId, String toolWindowId) {
    return new NotificationGroup(displayId, NotificationDisplayType.TOOL_WINDOW, true, toolWindowId);
  }

  public static NotificationGroup logOnlyGroup(String displayId) {
    return new NotificationGroup(displayId, NotificationDisplayType.NONE, true, null);
  }

  public String getDisplayId() {
    return myDisplayId;
  }

  public Notification createNotification(String title, String subtitle, String content, NotificationType type, NotificationListener listener) {
    return new Notification(myDisplayId, title, content, type, listener);
  }

  public Notification createNotification(String title, String content, NotificationType type, NotificationListener listener) {
    return new Notification(myDisplayId, title, content, type, listener);
  }

  public Notification createNotification(String content, com.intellij.openapi.ui.MessageType type) {
    return new Notification(myDisplayId, "", content, type.toNotificationType(), null);
  }
}
