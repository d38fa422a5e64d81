// Stands in for the host IDE's API: runs tasks, background ones on a pooled thread.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;

public class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();
  private static final ThreadLocal<ProgressIndicator> CURRENT = new ThreadLocal<>();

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

  public ProgressIndicator getProgressIndicator() {
    return CURRENT.get();
  }

  /** Runs the process as the next one does; true: it was not cancelled. */
  public boolean runProcessWithProgressSynchronously(Runnable process, String title, boolean canBeCanceled, com.intellij.openapi.project.Project project) {
    runProcessWithProgressSynchronously(() -> {
      process.run();
      return null;
    }, title, canBeCanceled, project);
    return true;
  }

  /** Runs the process on this thread with an indicator that prints its texts. */
  public <T, E extends Exception> T runProcessWithProgressSynchronously(com.intellij.openapi.util.ThrowableComputable<T, E> process, String title,
                                                                       boolean canBeCanceled, com.intellij.openapi.project.Project project) throws E {
    ProgressIndicator previous = CURRENT.get();
    CURRENT.set(new ProgressIndicator() {
      @Override
      public void setText(String text) {
        System.out.println("[" + title + "] " + text);
      }
    });
    try {
      return process.compute();
    }
    finally {
      CURRENT.set(previous);
    }
  }
}
