// Stands in for the host IDE's API: the application, its services and its threads.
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

  public <T> T getService(Class<T> serviceClass) {
    Object service = myServices.get(serviceClass);
    if (service == null) {
      service = PluginDescriptor.getInstance().createService("com.intellij.applicationService", serviceClass, null);
      if (service == null) {
        return null;
      }
      Object previous = myServices.putIfAbsent(serviceClass, service);
      if (previous != null) {
        service = previous;
      }
    }
    return serviceClass.cast(service);
  }

  public boolean isDispatchThread() {
    return SwingUtilities.isEventDispatchThread();
  }

  public void invokeLater(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }

  public Future<?> executeOnPooledThread(Runnable runnable) {
    return myPool.submit(runnable);
  }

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
    myPool.shutdownNow();
  }

  public void invokeLater(Runnable runnable, ModalityState state) {
    invokeLater(runnable);
  }

  public void assertIsDispatchThread() {
    if (!isDispatchThread()) {
      throw new IllegalStateException("Must be called on the event dispatch thread");
    }
  }
}
