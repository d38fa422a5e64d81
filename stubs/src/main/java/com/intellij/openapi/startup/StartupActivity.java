// Stands in for the host IDE's API: an activity run when a project is opened (point com.intellij.postStartupActivity).
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

public interface StartupActivity {
  com.intellij.openapi.extensions.ExtensionPointName<StartupActivity> POST_STARTUP_ACTIVITY =
    com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.postStartupActivity");

  void runActivity(Project project);
}
