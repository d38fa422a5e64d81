// Stands in for the host IDE's API: a result that comes later, or the reason it does not.
package com.intellij.openapi.util;

import com.intellij.util.Consumer;

import java.util.concurrent.CompletableFuture;

public class AsyncResult<T> {
  private final CompletableFuture<T> myFuture = new CompletableFuture<>();

  public AsyncResult<T> doWhenDone(Consumer<? super T> consumer) {
    myFuture.thenAccept(consumer::consume);
    return this;
  }

  public AsyncResult<T> doWhenRejected(Consumer<String> consumer) {
    myFuture.whenComplete((value, error) -> {
      if (error != null) {
        consumer.consume(error.getMessage());
      }
    });
    return this;
  }

  public void setDone(T result) {
    myFuture.complete(result);
  }

  public void reject(String error) {
    myFuture.completeExceptionally(new RuntimeException(error));
  }
}
