// Stands in for the host IDE's API: the application's scheduler for delayed jobs.
package com.intellij.concurrency;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.ScheduledExecutorService;

public final class JobScheduler {
  private static final ScheduledThreadPoolExecutor SCHEDULER = new ScheduledThreadPoolExecutor(1, r -> {
    Thread thread = new Thread(r, "JobScheduler");
    thread.setDaemon(true);
    return thread;
  });

  private JobScheduler() {
  }

  public static ScheduledExecutorService getScheduler() {
    return SCHEDULER;
  }

  /** Whether a job waits to run within the time, or runs. */
  public static boolean hasJobsWithin(long millis) {
    return SCHEDULER.getActiveCount() > 0 || SCHEDULER.getQueue().stream().anyMatch(job -> ((java.util.concurrent.Delayed)job).getDelay(TimeUnit.MILLISECONDS) <= millis);
  }
}
