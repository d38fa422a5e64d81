// Stands in for the host IDE's API: an activity run when a project is opened (point com.intellij.postStartupActivity).
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

public interface StartupActivity {
  void runActivity(Project project);
}
