// Stands in for the host IDE's API: the project's runs and their tabs; the host publishes their start and end on this topic.
package com.intellij.execution;

import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public class ExecutionManager {
  public static final Topic<ExecutionListener> EXECUTION_TOPIC = new Topic<>("configuration executed", ExecutionListener.class);

  private final Project myProject;

  public ExecutionManager(Project project) {
    myProject = project;
  }

  public static ExecutionManager getInstance(Project project) {
    return project.getService(ExecutionManager.class);
  }

  public RunContentManager getContentManager() {
    return myProject.getService(RunContentManager.class);
  }
}
