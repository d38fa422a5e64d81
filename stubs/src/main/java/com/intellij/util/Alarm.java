// Stands in for the host IDE's API: runs requests after a delay, on the application's scheduler, until it is disposed.
package com.intellij.util;

import com.intellij.concurrency.JobScheduler;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class Alarm implements Disposable {
  public enum ThreadToUse { SWING_THREAD, POOLED_THREAD }

  private final Map<Runnable, Future<?>> myRequests = new ConcurrentHashMap<>();

  /**
   * threadToUse is ignored here; the platform runs SWING_THREAD requests on the event thread.
   */
  public Alarm(ThreadToUse threadToUse, Disposable parentDisposable) {
    Disposer.register(parentDisposable, this);
  }

  public Alarm(ThreadToUse threadToUse) {
  }

  public void addRequest(Runnable request, long delayMillis) {
    addRequest(request, (int)delayMillis);
  }

  public void addRequest(Runnable request, int delayMillis) {
    Future<?>[] future = new Future<?>[1];
    future[0] = JobScheduler.getScheduler().schedule(() -> {
      myRequests.remove(request, future[0]);
      request.run();
    }, delayMillis, TimeUnit.MILLISECONDS);
    Future<?> previous = myRequests.put(request, future[0]);
    if (previous != null) {
      previous.cancel(false);
    }
  }

  /** Cancels the request if it has not run yet; true when it was waiting. */
  public boolean cancelRequest(Runnable request) {
    Future<?> future = myRequests.remove(request);
    return future != null && future.cancel(false);
  }

  public void cancelAllRequests() {
    myRequests.keySet().forEach(this::cancelRequest);
  }

  @Override
  public void dispose() {
    cancelAllRequests();
  }
}
