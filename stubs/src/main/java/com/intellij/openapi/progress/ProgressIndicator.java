// Stands in for the host IDE's API: the progress of a task.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  default void setText(String text) {
  }

  default void setFraction(double fraction) {
  }

  default void setIndeterminate(boolean indeterminate) {
  }

  default boolean isCanceled() {
    return false;
  }

  default void cancel() {
  }

  default void checkCanceled() {
    if (isCanceled()) {
      throw new ProcessCanceledException();
    }
  }
}
