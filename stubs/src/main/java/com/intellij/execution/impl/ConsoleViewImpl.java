// Stands in for the host IDE's API: a console that shows its text in an editor; here no console has one.
package com.intellij.execution.impl;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.editor.Editor;

public abstract class ConsoleViewImpl implements ConsoleView {
  public Editor getEditor() {
    return null;
  }
}
