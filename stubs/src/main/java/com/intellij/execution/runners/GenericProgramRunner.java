// Stands in for the host IDE's API: a program runner that gets the profile's state, lets its subclass run it and shows
// the run's content in a tab.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;

/**
 * Gets the state at once and passes it through both doExecute overloads; the last returns null
 * unless a subclass overrides it, and nothing is shown then.
 */
public abstract class GenericProgramRunner implements ProgramRunner {
  @Override
  public void execute(ExecutionEnvironment environment) throws ExecutionException {
    Executor executor = environment.getExecutor();
    RunProfileState state = environment.getRunProfile().getState(executor, environment);
    RunContentDescriptor descriptor = doExecute(environment.getProject(), executor, state, null, environment);
    if (descriptor != null) {
      ExecutionManager.getInstance(environment.getProject()).getContentManager().showRunContent(executor, descriptor);
    }
  }

  protected RunContentDescriptor doExecute(Project project, Executor executor, RunProfileState state, RunContentDescriptor contentToReuse,
                                           ExecutionEnvironment environment) throws ExecutionException {
    return doExecute(project, state, contentToReuse, environment);
  }

  protected RunContentDescriptor doExecute(Project project, RunProfileState state, RunContentDescriptor contentToReuse,
                                           ExecutionEnvironment environment) throws ExecutionException {
    return null;
  }
}
