// Stands in for the host IDE's API: a value loaded once, on first request, until it is reset.
package org.jetbrains.concurrency

abstract class AsyncValueLoader<T> {
  @Volatile
  private var promise: Promise<T>? = null

  fun get(): Promise<T> = synchronized(this) { promise ?: load(AsyncPromise()).also { promise = it } }

  fun reset() {
    promise = null
  }

  protected abstract fun load(promise: AsyncPromise<T>): Promise<T>
}
