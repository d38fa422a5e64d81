// Stands in for the host IDE's API: the application, its services (their persistent state stored in the config folder) and its threads.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import host.PluginDescriptor;

import javax.swing.SwingUtilities;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Application implements Disposable {
  private final Map<Class<?>, Object> myServices = new ConcurrentHashMap<>();
  private final ExecutorService myPool = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "ApplicationImpl pooled thread");
    thread.setDaemon(true);
    return thread;
  });

  private final com.intellij.util.messages.MessageBus myMessageBus = new com.intellij.util.messages.MessageBus();

  public com.intellij.util.messages.MessageBus getMessageBus() {
    return myMessageBus;
  }

  public <T> T getService(Class<T> serviceClass) {
    return PluginDescriptor.cachedService(myServices, serviceClass, () -> PluginDescriptor.createStoredService(
      "com.intellij.applicationService", serviceClass, null, serviceClass.getName().startsWith("com.intellij."), configFolder()));
  }

  /** Where application-level state is kept: the options folder of the host's config folder. */
  private static java.nio.file.Path configFolder() {
    return java.nio.file.Path.of(PathManager.getConfigPath(), "options");
  }

  public boolean isDispatchThread() {
    return SwingUtilities.isEventDispatchThread();
  }

  public void invokeLater(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }

  public <T> Future<T> executeOnPooledThread(java.util.concurrent.Callable<T> callable) {
    return myPool.submit(callable);
  }

  public Future<?> executeOnPooledThread(Runnable runnable) {
    return myPool.submit(runnable);
  }

  /**
   * Always false in this stub, even under tests, where the host IDE answers true.
   */
  public boolean isUnitTestMode() {
    return false;
  }

  public boolean isHeadlessEnvironment() {
    return java.awt.GraphicsEnvironment.isHeadless();
  }

  public boolean isDisposed() {
    return myPool.isShutdown();
  }

  @Override
  public void dispose() {
    myServices.values().forEach(service -> host.ComponentStore.save(service, configFolder()));
    myPool.shutdownNow();
  }

  /**
   * The modality state is ignored here, unlike the host IDE, which holds the runnable until that
   * modality allows it to run.
   */
  public void invokeLater(Runnable runnable, ModalityState state) {
    SwingUtilities.invokeLater(runnable);
  }

  /**
   * Runs the action straight away with no read lock taken, unlike the host IDE, which runs it
   * under the read lock; runWriteAction below likewise takes no write lock.
   */
  public void runReadAction(Runnable action) {
    action.run();
  }

  public <T> T runReadAction(com.intellij.openapi.util.Computable<T> computation) {
    return computation.compute();
  }

  public void runWriteAction(Runnable action) {
    action.run();
  }

  public void assertIsDispatchThread() {
    if (!isDispatchThread()) {
      throw new IllegalStateException("Access is allowed from the event dispatch thread only; current thread: " + Thread.currentThread());
    }
  }

  public void assertReadAccessAllowed() {
  }

  public AccessToken acquireWriteActionLock(Class<?> marker) {
    return new AccessToken();
  }

  /** Waits until no pooled task runs, no alarm is due before the timeout, and the event queue has run what they left behind (host use only). */
  public void waitForIdle(long timeoutMillis) throws InterruptedException {
    java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor)myPool;
    long deadline = System.currentTimeMillis() + timeoutMillis;
    int quietRounds = 0;
    while (quietRounds < 3 && System.currentTimeMillis() < deadline) {
      try {
        SwingUtilities.invokeAndWait(() -> { });
      }
      catch (java.lang.reflect.InvocationTargetException e) {
        throw new IllegalStateException(e);
      }
      boolean alarmsDue = com.intellij.concurrency.JobScheduler.hasJobsWithin(deadline - System.currentTimeMillis());
      quietRounds = pool.getTaskCount() == pool.getCompletedTaskCount() && !alarmsDue ? quietRounds + 1 : 0;
      Thread.sleep(50);
    }
  }

  public void assertWriteAccessAllowed() {
  }
}
