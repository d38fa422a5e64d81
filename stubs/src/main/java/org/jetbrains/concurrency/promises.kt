// Stands in for the host IDE's API: ready-made promises and promises of callbacks.
package org.jetbrains.concurrency

import com.intellij.openapi.util.ActionCallback

fun <T> resolvedPromise(value: T): Promise<T> = Promises.resolvedPromise(value)

fun <T> rejectedPromise(error: String = "rejected"): Promise<T> = AsyncPromise<T>().apply { setError(error) }

fun ActionCallback.toPromise(): Promise<Any?> {
  val promise = AsyncPromise<Any?>()
  doWhenDone { promise.setResult(null) }.doWhenRejected { promise.setError(it ?: "rejected") }
  return promise
}
