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
    ProgressIndicator indicator = new com.intellij.openapi.progress.util.ProgressIndicatorBase();
    if (task instanceof Task.Backgroundable) {
      ApplicationManager.getApplication().executeOnPooledThread(() -> runAndFinish(task, indicator));
    }
    else {
      runAndFinish(task, indicator);
    }
  }

  private static void runAndFinish(Task task, ProgressIndicator indicator) {
    boolean canceled;
    try {
      // The indicator is not made current, so getProgressIndicator() inside the task gives null,
      // unlike the IDE.
      task.run(indicator);
      canceled = indicator.isCanceled();
    }
    catch (ProcessCanceledException e) {
      canceled = true;
    }
    boolean finalCanceled = canceled;
    ApplicationManager.getApplication().invokeLater(() -> {
      if (finalCanceled) {
        task.onCancel();
      }
      else {
        task.onSuccess();
      }
    });
  }

  /** Runs the process on this thread with an indicator that prints its texts; false when it was cancelled. */
  public boolean runProcessWithProgressSynchronously(Runnable process, String title, boolean canBeCanceled,
                                                     com.intellij.openapi.project.Project project, javax.swing.JComponent parent) {
    try {
      return runProcessWithProgressSynchronously(process, title, canBeCanceled, project);
    }
    catch (ProcessCanceledException e) {
      return false;
    }
  }

  public ProgressIndicator getProgressIndicator() {
    return CURRENT.get();
  }

  /** Runs the process as the next one does; true: it was not cancelled. */
  public boolean runProcessWithProgressSynchronously(Runnable process, String title, boolean canBeCanceled, com.intellij.openapi.project.Project project) {
    // A cancellation escapes here instead of giving false as in the IDE.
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
