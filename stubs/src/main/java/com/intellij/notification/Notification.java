// Stands in for the host IDE's API: a notification, printed to the console when shown.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

public class Notification {
  private final String myGroupId;
  private final String myTitle;
  private final String myContent;
  private final NotificationType myType;
  private final NotificationListener myListener;
  private boolean myImportant;

  public Notification(String groupId, String title, String content, NotificationType type, NotificationListener listener) {
    myGroupId = groupId;
    myTitle = title;
    myContent = content;
    myType = type;
    myListener = listener;
  }

  public String getTitle() {
    return myTitle;
  }

  public String getContent() {
    return myContent;
  }

  public NotificationListener getListener() {
    return myListener;
  }

  public void notify(Project project) {
    System.out.println("[" + myGroupId + "] " + myType + ": " + (myTitle == null || myTitle.isEmpty() ? "" : myTitle + ": ") + myContent);
  }

  public void hideBalloon() {
  }

  public void expire() {
  }

  public boolean isImportant() {
    return myImportant;
  }

  public void setImportant(boolean important) {
    myImportant = important;
  }
}
