// Stands in for the host IDE's API: a promise that is resolved or rejected by the code that made it.
package org.jetbrains.concurrency;

import com.intellij.util.Consumer;

import java.util.concurrent.CompletableFuture;

public class AsyncPromise<T> implements Promise<T> {
  private final CompletableFuture<T> myFuture = new CompletableFuture<>();

  @Override
  public Promise<T> done(Consumer<? super T> done) {
    myFuture.thenAccept(done::consume);
    return this;
  }

  public void setResult(T result) {
    myFuture.complete(result);
  }

  public boolean setError(Throwable error) {
    return myFuture.completeExceptionally(error);
  }
}
