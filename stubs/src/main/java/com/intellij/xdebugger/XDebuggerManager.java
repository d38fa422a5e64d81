// Stands in for the host IDE's API: the debug sessions of a project; starting one announces its process on the project's bus.
package com.intellij.xdebugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;
import com.intellij.xdebugger.impl.XDebugSessionImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XDebuggerManager {
  public static final Topic<XDebuggerManagerListener> TOPIC = new Topic<>("XDebuggerManager events", XDebuggerManagerListener.class);

  private final Project myProject;
  private final List<XDebugSession> mySessions = new CopyOnWriteArrayList<>();

  public XDebuggerManager(Project project) {
    myProject = project;
  }

  public static XDebuggerManager getInstance(Project project) {
    return project.getService(XDebuggerManager.class);
  }

  public XDebugSession startSession(ExecutionEnvironment environment, XDebugProcessStarter starter) throws ExecutionException {
    XDebugSessionImpl session = new XDebugSessionImpl(myProject, environment.getRunProfile().getName(), this);
    session.start(starter.start(session));
    mySessions.add(session);
    System.out.println("Debug session '" + session.getSessionName() + "' started");
    myProject.getMessageBus().syncPublisher(TOPIC).processStarted(session.getDebugProcess());
    return session;
  }

  /** Called by a session that stops. */
  public void sessionStopped(XDebugSession session) {
    if (mySessions.remove(session)) {
      myProject.getMessageBus().syncPublisher(TOPIC).processStopped(session.getDebugProcess());
      System.out.println("Debug session '" + session.getSessionName() + "' stopped");
    }
  }

  public XDebugSession[] getDebugSessions() {
    return mySessions.toArray(new XDebugSession[0]);
  }

  /** The session last started that still runs. */
  public XDebugSession getCurrentSession() {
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
