// Stands in for the host IDE's API: a process handler that can kill its process.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;

/**
 * Unlike the host's handler, this stub decodes no ANSI colour escapes in the output.
 */
public class KillableColoredProcessHandler extends OSProcessHandler {
  public KillableColoredProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
    super(commandLine);
  }

  public KillableColoredProcessHandler(Process process, String commandLine) {
    super(process, commandLine);
  }
}
