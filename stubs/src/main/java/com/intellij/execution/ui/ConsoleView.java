// Stands in for the host IDE's API: a console that shows a process's output.
package com.intellij.execution.ui;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.process.ProcessHandler;

public interface ConsoleView extends ExecutionConsole {
  void print(String text, ConsoleViewContentType contentType);

  void attachToProcess(ProcessHandler processHandler);

  void addMessageFilter(Filter filter);
}
