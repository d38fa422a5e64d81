// Stands in for the host IDE's API: the kind of a message shown in a balloon.
package com.intellij.openapi.ui;

import com.intellij.notification.NotificationType;

public enum MessageType {
  INFO(NotificationType.INFORMATION), WARNING(NotificationType.WARNING), ERROR(NotificationType.ERROR);

  private final NotificationType myNotificationType;

  MessageType(NotificationType notificationType) {
    myNotificationType = notificationType;
  }

  public NotificationType toNotificationType() {
    return myNotificationType;
  }
}
