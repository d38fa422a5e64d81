// Stands in for the host IDE's API: runs requests after a delay, on the application's scheduler, until it is disposed.
package com.intellij.util;

import com.intellij.concurrency.JobScheduler;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class Alarm implements Disposable {
  public enum ThreadToUse { SWING_THREAD, POOLED_THREAD }

  private final List<Future<?>> myRequests = new CopyOnWriteArrayList<>();

  public Alarm(ThreadToUse threadToUse, Disposable parentDisposable) {
    Disposer.register(parentDisposable, this);
  }

  public void addRequest(Runnable request, int delayMillis) {
    myRequests.add(JobScheduler.getScheduler().schedule(request, delayMillis, TimeUnit.MILLISECONDS));
  }

  @Override
  public void dispose() {
    myRequests.forEach(request -> request.cancel(false));
  }
}
