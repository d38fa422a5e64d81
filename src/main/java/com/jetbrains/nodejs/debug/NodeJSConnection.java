/*
 * Connects to a V8 debugger over TCP on a pooled thread and reports progress through connection
 * states. connectCancelHandler holds whatever can abort the current attempt. The outer open()
 * installs a handler that cancels the pooled task, and the task itself installs one that rejects
 * the connect callback. Completion of the callback, whether it succeeds or fails, clears the
 * handler. detachAndClose runs and clears any pending handler before the base class closes the
 * connection.
 */
package com.jetbrains.nodejs.debug;

import com.intellij.chromeConnector.connection.impl.V8ConnectionImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.util.Consumer;
import com.intellij.util.io.socketConnection.ConnectionStatus;

import java.net.InetSocketAddress;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.v8.FrameSourceLineCorrector;
import org.jetbrains.v8.StandaloneV8Vm;

public class NodeJSConnection extends V8ConnectionImpl<StandaloneV8Vm> {
  /**
   * Not final because open(InetSocketAddress) replaces the target before connecting.
   */
  private InetSocketAddress address;
  private final AtomicReference<Runnable> connectCancelHandler = new AtomicReference<>();
  private final FrameSourceLineCorrector frameSourceLineCorrector;

  public NodeJSConnection(int port, String host, FrameSourceLineCorrector frameSourceLineCorrector) {
    address = new InetSocketAddress(host, port);
    this.frameSourceLineCorrector = frameSourceLineCorrector;
  }

  public void open(InetSocketAddress address) {
    this.address = address;
    open();
  }

  public void open() {
    final Future<?> future = ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      @Override
      public void run() {
        setState(ConnectionStatus.WAITING_FOR_CONNECTION, "Connecting to " + address.getHostName() + ":" + address.getPort());
        // On success the VM is stored, the state becomes CONNECTED and processing starts; on
        // rejection the state becomes CONNECTION_FAILED with the error text appended.
        final ActionCallback callback = StandaloneV8Vm.connect(address, getDebugEventListener(), frameSourceLineCorrector, true).doWhenDone(new Consumer<StandaloneV8Vm>() {
          @Override
          public void consume(StandaloneV8Vm vm) {
            NodeJSConnection.this.vm = vm;
            setState(ConnectionStatus.CONNECTED, "Connected to " + address.getHostName() + ":" + address.getPort());
            startProcessing();
          }
        }).doWhenRejected(new Consumer<String>() {
          @Override
          public void consume(String error) {
            setState(ConnectionStatus.CONNECTION_FAILED, "Unsupported version: " + error);
          }
        }).doWhenProcessed(new Runnable() {
          @Override
          public void run() {
            connectCancelHandler.set(null);
          }
        });

        connectCancelHandler.set(new Runnable() {
          @Override
          public void run() {
            callback.reject("Closed explicitly");
          }
        });
      }
    });

    // Lets a close issued while connecting cancel the pooled task, interrupting it if it is
    // already running.
    connectCancelHandler.set(new Runnable() {
      @Override
      public void run() {
        future.cancel(true);
      }
    });
  }

  @Override
  public void detachAndClose(Runnable onClosed) {
    try {
      // getAndSet(null) runs a pending handler at most once, even if close is called twice. The
      // finally block still performs the base close if the handler throws.
      Runnable runnable = connectCancelHandler.getAndSet(null);
      if (runnable != null) {
        runnable.run();
      }
    }
    finally {
      super.detachAndClose(onClosed);
    }
  }
}
