// Stands in for the host IDE's API: the topic of project open and close events.
package com.intellij.openapi.project;

import com.intellij.util.messages.Topic;

public class ProjectManager {
  public static final Topic<ProjectManagerListener> TOPIC = new Topic<>("project open and close", ProjectManagerListener.class);
}
