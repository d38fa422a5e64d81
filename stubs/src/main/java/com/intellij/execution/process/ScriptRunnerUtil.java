// Stands in for the host IDE's API: stops a process, waiting for it a while.
package com.intellij.execution.process;

public final class ScriptRunnerUtil {
  private ScriptRunnerUtil() {
  }

  /**
   * The command line goes unused here, while the host uses it in its log messages.
   */
  public static void terminateProcessHandler(ProcessHandler processHandler, long millisTimeout, String commandLine) {
    if (!processHandler.isProcessTerminated()) {
      processHandler.destroyProcess();
      processHandler.waitFor(millisTimeout);
    }
  }
}
