// Stands in for the host IDE's API: a promise that is resolved or rejected by the code that made it.
package org.jetbrains.concurrency;

import com.intellij.util.Consumer;
import com.intellij.util.Function;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class AsyncPromise<T> implements Promise<T> {
  private final CompletableFuture<T> myFuture = new CompletableFuture<>();

  @Override
  public Promise<T> done(Consumer<? super T> done) {
    myFuture.thenAccept(done::consume);
    return this;
  }

  @Override
  public <R> Promise<R> then(Function<? super T, ? extends R> done) {
    AsyncPromise<R> result = new AsyncPromise<>();
    myFuture.whenComplete((value, error) -> {
      if (error != null) {
        result.setError(error);
        return;
      }
      try {
        result.setResult(done.fun(value));
      }
      catch (Throwable t) {
        result.setError(t);
      }
    });
    return result;
  }

  @Override
  public Promise<T> onSuccess(Consumer<? super T> handler) {
    return done(handler);
  }

  @Override
  public Promise<T> onError(Consumer<? super Throwable> handler) {
    myFuture.whenComplete((value, error) -> {
      if (error != null) {
        handler.consume(error instanceof CompletionException && error.getCause() != null ? error.getCause() : error);
      }
    });
    return this;
  }

  public void setResult(T result) {
    myFuture.complete(result);
  }

  public boolean setError(Throwable error) {
    return myFuture.completeExceptionally(error);
  }
}
