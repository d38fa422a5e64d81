// Stands in for the host IDE's API: starts the project's debug sessions.
package com.intellij.xdebugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;

public class XDebuggerManager {
  public static XDebuggerManager getInstance(Project project) {
    return project.getService(XDebuggerManager.class);
  }

  public XDebugSession startSession(ProgramRunner runner, ExecutionEnvironment environment, RunContentDescriptor contentToReuse,
                                    XDebugProcessStarter starter) throws ExecutionException {
    XDebugSession session = new XDebugSession(environment);
    session.init(starter.start(session));
    return session;
  }
}
