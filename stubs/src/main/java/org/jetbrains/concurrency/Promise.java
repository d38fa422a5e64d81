// Stands in for the host IDE's API: a value that comes later.
package org.jetbrains.concurrency;

import com.intellij.util.Consumer;
import com.intellij.util.Function;

public interface Promise<T> {
  Promise<T> done(Consumer<? super T> done);

  <R> Promise<R> then(Function<? super T, ? extends R> done);

  Promise<T> onSuccess(Consumer<? super T> handler);

  Promise<T> onError(Consumer<? super Throwable> handler);

  enum State {
    PENDING, SUCCEEDED, REJECTED
  }

  State getState();

  default boolean isSucceeded() {
    return getState() == State.SUCCEEDED;
  }

  /** Runs the handler once the promise is resolved or rejected, with the value (null when rejected). */
  Promise<T> onProcessed(Consumer<? super T> handler);

  /** The value, waiting for it up to the timeout in milliseconds; null when it does not come. */
  T blockingGet(int timeout) throws java.util.concurrent.TimeoutException, java.util.concurrent.ExecutionException;

  /** Hands the value, or null when the promise fails, to the consumer. */
  default Promise<T> processed(Consumer<? super T> processed) {
    return onProcessed(processed);
  }
}
