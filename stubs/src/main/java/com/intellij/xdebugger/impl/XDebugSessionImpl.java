// Stands in for the host IDE's API: a debug session with its process and the tabs of its window.
package com.intellij.xdebugger.impl;

import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;

public class XDebugSessionImpl implements XDebugSession {
  private final Project myProject;
  private final String mySessionName;
  private final XDebuggerManager myManager;
  private final RunnerLayoutUi myUi = new RunnerLayoutUi();
  private XDebugProcess myDebugProcess;
  private volatile boolean myStopped;

  public XDebugSessionImpl(Project project, String sessionName, XDebuggerManager manager) {
    myProject = project;
    mySessionName = sessionName;
    myManager = manager;
  }

  public void start(XDebugProcess debugProcess) {
    myDebugProcess = debugProcess;
    debugProcess.sessionInitialized();
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @Override
  public String getSessionName() {
    return mySessionName;
  }

  @Override
  public XDebugProcess getDebugProcess() {
    return myDebugProcess;
  }

  @Override
  public boolean areBreakpointsMuted() {
    return false;
  }

  @Override
  public RunnerLayoutUi getUI() {
    return myUi;
  }

  @Override
  public boolean isStopped() {
    return myStopped;
  }

  @Override
  public void stop() {
    if (myStopped) {
      return;
    }
    myStopped = true;
    myDebugProcess.stop();
    myManager.sessionStopped(this);
    Disposer.dispose(myUi.getContentManager());
  }
}
