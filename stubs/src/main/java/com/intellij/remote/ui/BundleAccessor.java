// Stands in for the host IDE's API: the messages a remote interpreter form shows, from the language's bundle.
package com.intellij.remote.ui;

public interface BundleAccessor {
  String message(String key, Object... params);

  String messageOrNull(String key, Object... params);
}
