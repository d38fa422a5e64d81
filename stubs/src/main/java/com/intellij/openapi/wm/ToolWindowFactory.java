// Stands in for the host IDE's API: fills a registered tool window (point com.intellij.toolWindow) when it is first shown.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface ToolWindowFactory {
  void createToolWindowContent(Project project, ToolWindow toolWindow);
}
