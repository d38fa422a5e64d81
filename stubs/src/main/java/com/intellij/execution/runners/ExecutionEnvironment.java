// Stands in for the host IDE's API: what one run is made of: project, executor and run profile.
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;

public class ExecutionEnvironment extends UserDataHolderBase implements Disposable {
  private final Executor myExecutor;
  private final Project myProject;
  private final RunProfile myRunProfile;

  public ExecutionEnvironment(Executor executor, Project project, RunProfile runProfile) {
    myExecutor = executor;
    myProject = project;
    myRunProfile = runProfile;
  }

  /** The program runner's settings; the stand-in's runners have none. */
  public com.intellij.execution.configurations.RunnerSettings getRunnerSettings() {
    return null;
  }

  public Project getProject() {
    return myProject;
  }

  public Executor getExecutor() {
    return myExecutor;
  }

  public RunProfile getRunProfile() {
    return myRunProfile;
  }

  @Override
  public void dispose() {
  }
}
