/*
 * Supplies the names of all remote node packages and keeps the last fetched list softly cached. On
 * a cache miss, callers share one fetch running on a pooled thread, and each caller waits at most
 * MAX_BLOCKING_DURATION_MILLIS, getting an empty list on failure or timeout. A failed fetch also
 * suppresses new fetches for ERROR_ATTEMPT_TIMEOUT_MILLIS.
 */
package com.jetbrains.nodejs.packages;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.reference.SoftReference;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

public class NodePackageListCachingProvider  {
  private static final Logger LOG = Logger.getInstance(NodePackageListCachingProvider.class);
  private static final long ERROR_ATTEMPT_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(1);

  private static final long MAX_BLOCKING_DURATION_MILLIS = TimeUnit.SECONDS.toMillis(3);

  private static final String MESSAGE_PREFIX = "Cannot list all remote node packages";

  public static NodePackageListCachingProvider getInstance() {
    return ServiceManager.getService(NodePackageListCachingProvider.class);
  }

  /**
   * Softly held, so the list may be collected under memory pressure and fetched again later.
   */
  private volatile java.lang.ref.SoftReference<List<String>> myCache;

  /**
   * The fetch in progress, guarded by myRunningTaskLock; the task clears it itself when done, on
   * success or failure.
   */
  private Future<List<String>> myRunningTask;
  private final Object myRunningTaskLock = new Object();

  /**
   * Time of the last failed fetch; 0 means none, which makes the back-off check pass.
   */
  private volatile long myLastErrorAttemptMillis = 0;

  @NotNull
  public List<String> getPackageNames() {
    final List<String> cachedList = SoftReference.dereference(myCache);
    if (cachedList != null) return cachedList;

    // Back-off: after a failure at time t, calls return empty until t + 60000 ms; for example, a
    // call 30 s later computes 30000 < 60000 and skips fetching.
    if (System.currentTimeMillis() - myLastErrorAttemptMillis < ERROR_ATTEMPT_TIMEOUT_MILLIS) return Collections.emptyList();

    final Future<List<String>> task = getOrCreateTask();

    try {
      // On timeout the fetch keeps running, and its result fills the cache for later calls.
      return task.get(MAX_BLOCKING_DURATION_MILLIS, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      LOG.warn(MESSAGE_PREFIX + ": interrupted", e);
    } catch (ExecutionException e) {
      LOG.warn(MESSAGE_PREFIX + ": see the cause below", e);
    } catch (TimeoutException e) {
      LOG.warn(MESSAGE_PREFIX + ": timed out after " + MAX_BLOCKING_DURATION_MILLIS + " ms", e);
    }

    return Collections.emptyList();
  }

  @NotNull
  private Future<List<String>> getOrCreateTask() {
    synchronized (myRunningTaskLock) {
      if (myRunningTask == null) {
        myRunningTask = createTask();
      }
      return myRunningTask;
    }
  }

  @NotNull
  private Future<List<String>> createTask() {
      final FutureTask<List<String>> task = new FutureTask<List<String>>(new Callable<List<String>>() {
        @Override
        public List<String> call() throws Exception {
          try {
            final List<String> packages = NodePackageListProviderImpl.getInstance().listAllRemotePackageNames();
            // Success clears the back-off before publishing the list.
            myLastErrorAttemptMillis = 0;
            myCache = new java.lang.ref.SoftReference<List<String>>(packages);
            return packages;
          } catch (Exception e) {
            LOG.warn(MESSAGE_PREFIX, e);
            // Clears the cache and starts the back-off window, then rethrows so waiters see an
            // ExecutionException.
            myCache = null;
            myLastErrorAttemptMillis = System.currentTimeMillis();
            throw e;
          } finally {
            // Cleared in finally so that the next cache miss after this fetch starts a new one
            // instead of reusing a finished task.
            synchronized (myRunningTaskLock) {
              myRunningTask = null;
            }
          }
        }
      });

    ApplicationManager.getApplication().executeOnPooledThread(task);
    return task;
  }
}
