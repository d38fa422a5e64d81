// Stands in for the host IDE's API: runs requests after a delay until it is disposed.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Alarm implements Disposable {
  public enum ThreadToUse { SWING_THREAD, POOLED_THREAD }

  private final ScheduledExecutorService myExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "Alarm pool");
    thread.setDaemon(true);
    return thread;
  });

  public Alarm(ThreadToUse threadToUse, Disposable parentDisposable) {
    Disposer.register(parentDisposable, this);
  }

  public void addRequest(Runnable request, int delayMillis) {
    myExecutor.schedule(request, delayMillis, TimeUnit.MILLISECONDS);
  }

  @Override
  public void dispose() {
    myExecutor.shutdown();
  }
}
