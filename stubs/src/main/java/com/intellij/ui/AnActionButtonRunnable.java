// Stands in for the host IDE's API: what a toolbar button of a decorated table does.
package com.intellij.ui;

public interface AnActionButtonRunnable {
  void run(AnActionButton button);
}
