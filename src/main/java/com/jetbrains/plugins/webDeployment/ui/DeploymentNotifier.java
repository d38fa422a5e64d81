/*
 * Static helper that posts a notification balloon attached to a tool window of a project.
 */
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.Nullable;

import java.util.function.Supplier;

public final class DeploymentNotifier {
  private DeploymentNotifier() {
  }

  /** Shows a balloon over the tool window that the provider names. */
  public static void notifyWithBalloon(@Nullable String title, String text, NotificationType type, @Nullable NotificationListener listener,
                                       Project project, Supplier<String> toolWindowIdProvider) {
    // A disposed project cannot take notifications, so the call is dropped without notice.
    if (project.isDisposed()) {
      return;
    }
    // The group is named Deployment and bound to the tool window id resolved at call time; a null
    // title becomes an empty string.
    NotificationGroup.toolWindowGroup("Deployment", toolWindowIdProvider.get())
      .createNotification(StringUtil.notNullize(title), text, type, listener)
      .notify(project);
  }
}
