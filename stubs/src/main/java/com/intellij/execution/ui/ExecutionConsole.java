// Stands in for the host IDE's API: the console of a run.
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;
import javax.swing.JPanel;

public interface ExecutionConsole extends Disposable {
  /** What shows the console; here a console prints its text to the launcher's output, so this one is empty. */
  default JComponent getComponent() {
    return new JPanel();
  }
}
