// Stands in for the host IDE's API: prints the exit code when a process ends.
package com.intellij.execution.process;

public final class ProcessTerminatedListener {
  private ProcessTerminatedListener() {
  }

  public static void attach(ProcessHandler processHandler) {
    processHandler.addProcessListener(new ProcessListener() {
      @Override
      public void processTerminated(ProcessEvent event) {
        processHandler.notifyTextAvailable("\nProcess finished with exit code " + event.getExitCode() + "\n", ProcessOutputTypes.SYSTEM);
      }
    });
  }
}
