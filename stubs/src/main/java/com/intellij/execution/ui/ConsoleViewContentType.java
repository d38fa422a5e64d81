// Stands in for the host IDE's API: the kind of text printed to a console.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.util.Key;

public enum ConsoleViewContentType {
  NORMAL_OUTPUT, ERROR_OUTPUT, SYSTEM_OUTPUT;

  /** The kind of a process's output of the type. */
  public static ConsoleViewContentType getConsoleViewType(Key outputType) {
    return outputType == ProcessOutputTypes.STDERR ? ERROR_OUTPUT : outputType == ProcessOutputTypes.SYSTEM ? SYSTEM_OUTPUT : NORMAL_OUTPUT;
  }
}
