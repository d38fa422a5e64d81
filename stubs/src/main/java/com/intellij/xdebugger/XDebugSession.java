// Stands in for the host IDE's API: a debug session as its tab shows it: started, its process's output, stopped, and the
// tabs of its window. It stops when its process ends (Stop ends the process).
package com.intellij.xdebugger;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import host.TextConsoleView;

import java.util.concurrent.atomic.AtomicBoolean;

public class XDebugSession {
  private final ExecutionEnvironment myEnvironment;
  private final AtomicBoolean myStopped = new AtomicBoolean();
  private XDebugProcess myDebugProcess;
  private RunContentDescriptor myDescriptor;
  private final RunnerLayoutUi myUi = new RunnerLayoutUi();

  XDebugSession(ExecutionEnvironment environment) {
    myEnvironment = environment;
  }

  void init(XDebugProcess process) {
    myDebugProcess = process;
    ProcessHandler handler = process.getProcessHandler();
    myDescriptor = new RunContentDescriptor(process.createConsole(), handler, getSessionName());
    print("Debug session '" + getSessionName() + "' started");
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(ProcessEvent event) {
        stop();
      }
    });
    handler.startNotify();
    process.sessionInitialized();
  }

  public Project getProject() {
    return myEnvironment.getProject();
  }

  public RunProfile getRunProfile() {
    return myEnvironment.getRunProfile();
  }

  public String getSessionName() {
    return myEnvironment.getRunProfile().getName();
  }

  public RunContentDescriptor getRunContentDescriptor() {
    return myDescriptor;
  }

  public XDebugProcess getDebugProcess() {
    return myDebugProcess;
  }

  /** There are no breakpoints here to mute. */
  public boolean areBreakpointsMuted() {
    return false;
  }

  /** The tabs of the session's window. */
  public RunnerLayoutUi getUI() {
    return myUi;
  }

  public boolean isStopped() {
    return myStopped.get();
  }

  /**
   * Unlike the platform, whose stop ends the session's process through its handler by detaching or
   * destroying it, this stub's stop leaves the process running and only marks the session stopped,
   * tells the debug process and the manager, and prints a line.
   */
  public void stop() {
    if (myStopped.compareAndSet(false, true)) {
      myDebugProcess.stop();
      XDebuggerManager.getInstance(getProject()).sessionStopped(this);
      Disposer.dispose(myUi.getContentManager());
      print("Debug session '" + getSessionName() + "' stopped");
    }
  }

  private static void print(String message) {
    new TextConsoleView().print(message + "\n", ConsoleViewContentType.SYSTEM_OUTPUT);
  }
}
