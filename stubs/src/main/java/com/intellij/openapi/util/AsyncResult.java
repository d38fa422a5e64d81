// Stands in for the host IDE's API: an asynchronous action that is done with a result.
package com.intellij.openapi.util;

import com.intellij.util.Consumer;

public class AsyncResult<T> extends ActionCallback {
  private volatile T myResult;

  public AsyncResult<T> doWhenDone(Consumer<T> consumer) {
    doWhenDone(() -> consumer.consume(myResult));
    return this;
  }

  public void setDone(T result) {
    myResult = result;
    setDone();
  }
}
