package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/** The base revisions of a project's files, kept in its workspace so that a later start knows what was uploaded. */
@State(name = "DeploymentRevisionTracker", storages = @Storage("$WORKSPACE_FILE$"))
public class ProjectDeploymentRevisionTracker extends DeploymentRevisionTrackerBase {
  public static ProjectDeploymentRevisionTracker getInstance(@NotNull Project project) {
    // There is one instance per project, taken from the project's services.
    return project.getService(ProjectDeploymentRevisionTracker.class);
  }
}
