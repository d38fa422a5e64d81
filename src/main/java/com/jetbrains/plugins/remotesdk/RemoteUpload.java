package com.jetbrains.plugins.remotesdk;

/** The upload of helpers to the machines of remote interpreters; the functions of RemoteUpload.kt log under its name. */
final class RemoteUpload {
  /**
   * No instances; the class only gives the logger its name.
   */
  private RemoteUpload() {
  }
}
