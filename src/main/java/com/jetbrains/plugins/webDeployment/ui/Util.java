/*
 * Runs a computation and bounds how long the caller waits for its result.
 */
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Util {
  private Util() {
  }

  /** Computes on a pooled thread, waiting at most the time given in milliseconds (-1: as long as it takes). */
  public static <T> T runWithTimeout(long timeoutMs, Computable<T> computable) throws TimeoutException {
    // A negative timeout skips the thread pool and computes on the caller's thread, so exceptions
    // from the computation propagate unchanged.
    if (timeoutMs < 0) {
      return computable.compute();
    }
    Future<T> future = ApplicationManager.getApplication().executeOnPooledThread(computable::compute);
    try {
      // When the time runs out, get throws TimeoutException, which leaves this method as declared.
      return future.get(timeoutMs, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      future.cancel(true);
      // An interrupted wait cancels the task and is reported to the caller as a timeout.
      throw new TimeoutException(e.getMessage());
    }
    catch (ExecutionException e) {
      // A failure inside the computation is rethrown unchecked, wrapping its original cause.
      throw new IllegalStateException(e.getCause());
    }
  }
}
