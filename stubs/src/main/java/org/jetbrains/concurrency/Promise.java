// Stands in for the host IDE's API: a value that comes later.
package org.jetbrains.concurrency;

import com.intellij.util.Consumer;

public interface Promise<T> {
  Promise<T> done(Consumer<? super T> done);
}
