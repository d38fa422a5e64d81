// Stands in for the host IDE's API: the project's tool windows.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ToolWindowManager {
  private final Map<String, ToolWindow> myToolWindows = new ConcurrentHashMap<>();

  public static ToolWindowManager getInstance(Project project) {
    return project.getService(ToolWindowManager.class);
  }

  public ToolWindow getToolWindow(String id) {
    return myToolWindows.get(id);
  }

  public ToolWindow registerToolWindow(String id, boolean canCloseContent, ToolWindowAnchor anchor) {
    // Ignores canCloseContent and anchor, which the platform applies to the window.
    return myToolWindows.computeIfAbsent(id, ToolWindow::new);
  }
}
