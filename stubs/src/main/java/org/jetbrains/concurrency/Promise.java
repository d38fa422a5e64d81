// Stands in for the host IDE's API: a value that comes later.
package org.jetbrains.concurrency;

import com.intellij.util.Consumer;
import com.intellij.util.Function;

public interface Promise<T> {
  Promise<T> done(Consumer<? super T> done);

  <R> Promise<R> then(Function<? super T, ? extends R> done);

  Promise<T> onSuccess(Consumer<? super T> handler);

  Promise<T> onError(Consumer<? super Throwable> handler);

  /** Hands the value, or null when the promise fails, to the consumer. */
  default Promise<T> processed(Consumer<? super T> processed) {
    done(processed);
    return onError(error -> processed.consume(null));
  }
}
