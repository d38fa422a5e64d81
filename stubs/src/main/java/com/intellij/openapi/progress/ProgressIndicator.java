// Stands in for the host IDE's API: shows a running task's progress.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  void setText(String text);

  String getText();
}
