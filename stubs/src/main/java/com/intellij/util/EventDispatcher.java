// Stands in for the host IDE's API: hands each call of its multicaster on to the listeners added to it.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.util.containers.ContainerUtil;

import java.lang.reflect.Proxy;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventDispatcher<T extends EventListener> {
  private final List<T> myListeners = new CopyOnWriteArrayList<>();
  private final T myMulticaster;

  private EventDispatcher(Class<T> listenerClass) {
    myMulticaster = listenerClass.cast(Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        return method.invoke(this, args);
      }
      // A listener that throws ends this loop, so later listeners miss the call; the IDE's
      // dispatcher still calls the rest.
      for (T listener : myListeners) {
        method.invoke(listener, args);
      }
      return null;
    }));
  }

  public static <T extends EventListener> EventDispatcher<T> create(Class<T> listenerClass) {
    return new EventDispatcher<>(listenerClass);
  }

  public T getMulticaster() {
    return myMulticaster;
  }

  public void addListener(T listener, Disposable parentDisposable) {
    ContainerUtil.add(listener, myListeners, parentDisposable);
  }
}
