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

  @Override
  public State getState() {
    return !myFuture.isDone() ? State.PENDING : myFuture.isCompletedExceptionally() ? State.REJECTED : State.SUCCEEDED;
  }

  @Override
  public Promise<T> onProcessed(Consumer<? super T> handler) {
    myFuture.whenComplete((value, error) -> handler.consume(error == null ? value : null));
    return this;
  }

  @Override
  public T blockingGet(int timeout) throws java.util.concurrent.TimeoutException, java.util.concurrent.ExecutionException {
    try {
      return myFuture.get(timeout, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }
  }

  public void setResult(T result) {
    myFuture.complete(result);
  }

  public boolean setError(Throwable error) {
    return myFuture.completeExceptionally(error);
  }

  public boolean setError(String error) {
    return setError(new RuntimeException(error));
  }
}
