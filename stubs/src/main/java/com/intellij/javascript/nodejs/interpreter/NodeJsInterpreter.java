// Stands in for the host IDE's API: a Node.js interpreter.
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.util.text.SemVer;

public interface NodeJsInterpreter {
  String getPresentableName();

  /** The version, asking the interpreter once if it is not known yet; null when it cannot tell. */
  SemVer getVersionSync();

  /** Asks for the version (here at once) and hands it to the consumer. */
  default void fetchVersion(com.intellij.util.Consumer<SemVer> consumer) {
    consumer.consume(getVersionSync());
  }

  /** The version as far as it is known; null when it is not. */
  default com.intellij.openapi.util.Ref<SemVer> getCachedVersion() {
    SemVer version = getVersionSync();
    return version == null ? null : com.intellij.openapi.util.Ref.create(version);
  }

  /** The version, asked on a pooled thread. */
  default org.jetbrains.concurrency.Promise<SemVer> provideCachedVersionOrFetch() {
    org.jetbrains.concurrency.AsyncPromise<SemVer> promise = new org.jetbrains.concurrency.AsyncPromise<>();
    com.intellij.openapi.application.ApplicationManager.getApplication().executeOnPooledThread(() -> promise.setResult(getVersionSync()));
    return promise;
  }
}
