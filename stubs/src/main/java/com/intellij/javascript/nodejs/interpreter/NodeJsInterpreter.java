// Stands in for the host IDE's API: a Node.js interpreter.
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.util.text.SemVer;

public interface NodeJsInterpreter {
  String getPresentableName();

  /** The version, asking the interpreter once if it is not known yet; null when it cannot tell. */
  SemVer getVersionSync();

  /** The version, asked on a pooled thread. */
  default org.jetbrains.concurrency.Promise<SemVer> provideCachedVersionOrFetch() {
    org.jetbrains.concurrency.AsyncPromise<SemVer> promise = new org.jetbrains.concurrency.AsyncPromise<>();
    com.intellij.openapi.application.ApplicationManager.getApplication().executeOnPooledThread(() -> promise.setResult(getVersionSync()));
    return promise;
  }
}
