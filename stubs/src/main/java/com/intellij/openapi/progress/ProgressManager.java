// Stands in for the host IDE's API: runs tasks with a progress indicator that prints its text.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;

public class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();
  private static final ThreadLocal<ProgressIndicator> CURRENT = new ThreadLocal<>();

  public static ProgressManager getInstance() {
    return INSTANCE;
  }

  public ProgressIndicator getProgressIndicator() {
    return CURRENT.get();
  }

  public void run(Task task) {
    ApplicationManager.getApplication().executeOnPooledThread(() -> runWithIndicator(task.getTitle(), () -> {
      task.run(getProgressIndicator());
      return null;
    }));
  }

  public <T, E extends Exception> T runProcessWithProgressSynchronously(ThrowableComputable<T, E> process, String title,
                                                                       boolean canBeCanceled, Project project) throws E {
    return runWithIndicator(title, process);
  }

  private static <T, E extends Exception> T runWithIndicator(String title, ThrowableComputable<T, E> process) throws E {
    ProgressIndicator previous = CURRENT.get();
    CURRENT.set(new ConsoleIndicator(title));
    try {
      return process.compute();
    }
    finally {
      CURRENT.set(previous);
    }
  }

  private static final class ConsoleIndicator implements ProgressIndicator {
    private final String myTitle;
    private volatile String myText;

    private ConsoleIndicator(String title) {
      myTitle = title;
    }

    @Override
    public void setText(String text) {
      myText = text;
      System.out.println("[" + myTitle + "] " + text);
    }

    @Override
    public String getText() {
      return myText;
    }
  }
}
