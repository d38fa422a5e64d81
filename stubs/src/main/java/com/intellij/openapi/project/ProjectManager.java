// Stands in for the host IDE's API: the topic of project open and close events, and the projects open in windows.
package com.intellij.openapi.project;

import com.intellij.util.messages.Topic;

public class ProjectManager {
  public static final Topic<ProjectManagerListener> TOPIC = new Topic<>("project open and close", ProjectManagerListener.class);

  private static final ProjectManager INSTANCE = new ProjectManager();

  private final java.util.List<Project> myOpenProjects = new java.util.concurrent.CopyOnWriteArrayList<>();

  public static ProjectManager getInstance() {
    return INSTANCE;
  }

  public Project[] getOpenProjects() {
    return myOpenProjects.toArray(new Project[0]);
  }

  /** The host opened or closed the project. */
  public void projectOpened(Project project, boolean open) {
    if (open) {
      myOpenProjects.add(project);
    }
    else {
      myOpenProjects.remove(project);
    }
  }
}
