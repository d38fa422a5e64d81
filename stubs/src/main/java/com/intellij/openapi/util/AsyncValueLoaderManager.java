// Stands in for the host IDE's API: loads a value for each host object once, until it is reset.
package com.intellij.openapi.util;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class AsyncValueLoaderManager<HOST, VALUE> {
  private final Map<HOST, AsyncResult<VALUE>> myResults = new WeakHashMap<>();

  protected AsyncValueLoaderManager(Class<HOST> hostClass) {
  }

  public AsyncResult<VALUE> get(HOST host) {
    AsyncResult<VALUE> result;
    synchronized (myResults) {
      result = myResults.get(host);
      if (result != null) {
        return result;
      }
      result = new AsyncResult<>();
      myResults.put(host, result);
    }
    load(host, result);
    return result;
  }

  public void reset(HOST host) {
    synchronized (myResults) {
      myResults.remove(host);
    }
  }

  public abstract void load(HOST host, AsyncResult<VALUE> result);
}
