package com.jetbrains.nodejs.settings;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a task under a modal progress titled as the dialog that starts it, and waits for its result.
 */
public class TaskRunner {
  private final Project myProject;
  private final String myTitle;

  public TaskRunner(@NotNull Project project, @NotNull String title) {
    myProject = project;
    myTitle = title;
  }

  public <T> T runModalTaskSynchronously(@NotNull ThrowableComputable<T, IOException> task) throws IOException {
    // The true argument makes the task cancellable. The call blocks until the task ends and
    // rethrows the task's IOException to the caller.
    return ProgressManager.getInstance().runProcessWithProgressSynchronously(task, myTitle, true, myProject);
  }
}
