// Stands in for the host IDE's API: a task the progress manager runs.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task {
  private final Project myProject;
  private final String myTitle;

  protected Task(Project project, String title) {
    myProject = project;
    myTitle = title;
  }

  public Project getProject() {
    return myProject;
  }

  public String getTitle() {
    return myTitle;
  }

  public abstract void run(ProgressIndicator indicator);

  /** Called on the event thread once the task ran to its end. */
  public void onSuccess() {
  }

  /** Called on the event thread when the task was cancelled. */
  public void onCancel() {
  }

  public void queue() {
    ProgressManager.getInstance().run(this);
  }

  public abstract static class Modal extends Task {
    protected Modal(Project project, String title, boolean canBeCancelled) {
      super(project, title);
    }
  }

  public abstract static class Backgroundable extends Task {
    /**
     * canBeCancelled is ignored here; the IDE uses it to offer cancelling.
     */
    protected Backgroundable(Project project, String title, boolean canBeCancelled) {
      super(project, title);
    }

    protected Backgroundable(Project project, String title) {
      super(project, title);
    }

    protected Backgroundable(Project project, String title, boolean canBeCancelled, PerformInBackgroundOption option) {
      super(project, title);
    }
  }
}
