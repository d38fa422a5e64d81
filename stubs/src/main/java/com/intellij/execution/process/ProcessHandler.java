// Stands in for the host IDE's API: a running process and the listeners that get its output and end.
package com.intellij.execution.process;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Buffers an end reported before startNotify and replays it afterwards, and fires termination at
 * most once, at which point the latch releases waitFor.
 */
public abstract class ProcessHandler extends UserDataHolderBase {
  private final List<ProcessListener> myListeners = new CopyOnWriteArrayList<>();
  private final CountDownLatch myTerminated = new CountDownLatch(1);
  private volatile boolean myStartNotified;
  private volatile boolean myTerminating;
  private volatile Integer myExitCode;
  private Integer myExitCodeBeforeStart;

  /** An end that came before this is handed on after it, as the host does. */
  public void startNotify() {
    Integer exitCodeBeforeStart;
    synchronized (this) {
      if (myStartNotified) {
        return;
      }
      myStartNotified = true;
      exitCodeBeforeStart = myExitCodeBeforeStart;
    }
    ProcessEvent event = new ProcessEvent(this);
    for (ProcessListener listener : myListeners) {
      listener.startNotified(event);
    }
    if (exitCodeBeforeStart != null) {
      notifyProcessTerminated(exitCodeBeforeStart);
    }
  }

  public boolean isStartNotified() {
    return myStartNotified;
  }

  public void addProcessListener(ProcessListener listener) {
    myListeners.add(listener);
  }

  public void addProcessListener(ProcessListener listener, Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }

  public void removeProcessListener(ProcessListener listener) {
    myListeners.remove(listener);
  }

  public void notifyTextAvailable(String text, Key outputType) {
    ProcessEvent event = new ProcessEvent(this, text);
    for (ProcessListener listener : myListeners) {
      listener.onTextAvailable(event, outputType);
    }
  }

  protected void notifyProcessTerminated(int exitCode) {
    synchronized (this) {
      if (myExitCode != null) {
        return;
      }
      if (!myStartNotified) {
        if (myExitCodeBeforeStart == null) {
          myExitCodeBeforeStart = exitCode;
        }
        return;
      }
      myExitCode = exitCode;
    }
    ProcessEvent event = new ProcessEvent(this, exitCode);
    for (ProcessListener listener : myListeners) {
      listener.processTerminated(event);
    }
    myTerminated.countDown();
  }

  protected void notifyProcessDetached() {
    notifyProcessTerminated(0);
  }

  public void destroyProcess() {
    // Each call tells listeners processWillTerminate, even a repeated call or one before
    // startNotify; the host's handler waits for start and does this only once, for a process not
    // yet ending.
    myTerminating = true;
    ProcessEvent event = new ProcessEvent(this);
    for (ProcessListener listener : myListeners) {
      listener.processWillTerminate(event, true);
    }
    destroyProcessImpl();
  }

  public void detachProcess() {
    // Unlike the host, which first fires processWillTerminate with willBeDestroyed false and does
    // so only once, this goes straight to detachProcessImpl.
    detachProcessImpl();
  }

  public boolean waitFor() {
    try {
      myTerminated.await();
      return true;
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  public boolean waitFor(long timeoutInMilliseconds) {
    try {
      return myTerminated.await(timeoutInMilliseconds, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  public boolean isProcessTerminated() {
    return myExitCode != null;
  }

  public boolean isProcessTerminating() {
    return myTerminating && myExitCode == null;
  }

  public Integer getExitCode() {
    return myExitCode;
  }

  protected abstract void destroyProcessImpl();

  protected abstract void detachProcessImpl();

  public abstract boolean detachIsDefault();

  public abstract OutputStream getProcessInput();
}
