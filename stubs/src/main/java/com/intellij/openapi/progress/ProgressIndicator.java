// Stands in for the host IDE's API: the progress of a task.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  default void setText(String text) {
  }

  default void setIndeterminate(boolean indeterminate) {
  }

  default boolean isCanceled() {
    return false;
  }
}
