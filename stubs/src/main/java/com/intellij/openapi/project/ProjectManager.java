// Stands in for the host IDE's API: the topic of project open and close events, and the projects open in windows.
package com.intellij.openapi.project;

import com.intellij.util.messages.Topic;

public class ProjectManager {
  public static final Topic<ProjectManagerListener> TOPIC = new Topic<>("project open and close", ProjectManagerListener.class);
  private static final ProjectManager INSTANCE = new ProjectManager();

  public static ProjectManager getInstance() {
    return INSTANCE;
  }

  /** The projects open in a window; the launcher's project has none. */
  public Project[] getOpenProjects() {
    return new Project[0];
  }
}
