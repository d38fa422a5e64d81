// Stands in for the host IDE's API: runs tasks, background ones on a pooled thread.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;

public class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();

  public static ProgressManager getInstance() {
    return INSTANCE;
  }

  public void run(Task task) {
    ProgressIndicator indicator = new ProgressIndicator() { };
    if (task instanceof Task.Backgroundable) {
      ApplicationManager.getApplication().executeOnPooledThread(() -> task.run(indicator));
    }
    else {
      task.run(indicator);
    }
  }
}
