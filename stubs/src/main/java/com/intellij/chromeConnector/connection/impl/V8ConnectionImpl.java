// Stands in for the host IDE's API: a debugger's connection to a V8 VM: it prints its state, and hands the VM's events
// to the listeners once processing has started.
package com.intellij.chromeConnector.connection.impl;

import com.intellij.chromeConnector.connection.DebugEventListener;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.io.socketConnection.ConnectionStatus;
import com.jetbrains.javascript.debugger.SuspendContext;
import com.jetbrains.javascript.debugger.Vm;
import host.TextConsoleView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class V8ConnectionImpl<VM extends Vm> {
  protected volatile VM vm;
  private volatile ConnectionStatus myState;
  private final List<DebugEventListener> myListeners = new CopyOnWriteArrayList<>();
  private final CountDownLatch myProcessing = new CountDownLatch(1);
  private final AtomicBoolean myDisconnected = new AtomicBoolean();
  private final DebugEventListener myDispatcher = new DebugEventListener() {
    @Override
    public void suspended(SuspendContext context) {
      awaitProcessing();
      myListeners.forEach(listener -> listener.suspended(context));
    }

    @Override
    public void disconnected() {
      awaitProcessing();
      fireDisconnected();
    }
  };

  public VM getVm() {
    return vm;
  }

  public ConnectionStatus getState() {
    return myState;
  }

  /** A failed connection is over, as a closed one is. */
  protected void setState(ConnectionStatus state, String message) {
    myState = state;
    new TextConsoleView().print(message + "\n", ConsoleViewContentType.SYSTEM_OUTPUT);
    if (state == ConnectionStatus.CONNECTION_FAILED) {
      fireDisconnected();
    }
  }

  protected DebugEventListener getDebugEventListener() {
    return myDispatcher;
  }

  protected void startProcessing() {
    myProcessing.countDown();
  }

  public void addDebugListener(DebugEventListener listener, Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }

  public void detachAndClose(Runnable onClosed) {
    myProcessing.countDown();
    VM vm = this.vm;
    if (vm != null) {
      vm.detach();
    }
    if (myState != ConnectionStatus.CONNECTION_FAILED && myState != ConnectionStatus.DISCONNECTED) {
      setState(ConnectionStatus.DISCONNECTED, "Disconnected");
    }
    fireDisconnected();
    if (onClosed != null) {
      onClosed.run();
    }
  }

  private void awaitProcessing() {
    try {
      myProcessing.await();
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void fireDisconnected() {
    if (myDisconnected.compareAndSet(false, true)) {
      myListeners.forEach(DebugEventListener::disconnected);
    }
  }
}
