// Stands in for the host IDE's API: starts the project's debug sessions and knows those that run; their processes' start
// and stop are announced on the project's bus.
package com.intellij.xdebugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XDebuggerManager {
  public static final Topic<XDebuggerManagerListener> TOPIC = new Topic<>("XDebuggerManager events", XDebuggerManagerListener.class);

  private final List<XDebugSession> mySessions = new CopyOnWriteArrayList<>();

  public static XDebuggerManager getInstance(Project project) {
    return project.getService(XDebuggerManager.class);
  }

  public XDebugSession startSession(ProgramRunner runner, ExecutionEnvironment environment, RunContentDescriptor contentToReuse,
                                    XDebugProcessStarter starter) throws ExecutionException {
    XDebugSession session = new XDebugSession(environment);
    session.init(starter.start(session));
    session.getProject().getMessageBus().syncPublisher(TOPIC).processStarted(session.getDebugProcess());
    mySessions.add(session);
    if (session.isStopped()) {
      // it stopped before it was listed, so its own stop found nothing to remove
      sessionStopped(session);
    }
    return session;
  }

  /** Called by a session that stops. */
  void sessionStopped(XDebugSession session) {
    if (mySessions.remove(session)) {
      session.getProject().getMessageBus().syncPublisher(TOPIC).processStopped(session.getDebugProcess());
    }
  }

  public XDebugSession[] getDebugSessions() {
    return mySessions.toArray(new XDebugSession[0]);
  }

  /** The session started last of those that run. */
  public XDebugSession getCurrentSession() {
    // This stub gives the session started last; the IDE gives the session whose tab is selected.
    return mySessions.isEmpty() ? null : mySessions.get(mySessions.size() - 1);
  }

  public <T extends XDebugProcess> List<T> getDebugProcesses(Class<T> processClass) {
    List<T> result = new ArrayList<>();
    for (XDebugSession session : mySessions) {
      if (processClass.isInstance(session.getDebugProcess())) {
        result.add(processClass.cast(session.getDebugProcess()));
      }
    }
    return result;
  }
}
