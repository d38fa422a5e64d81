// Stands in for the host IDE's API: runs a process to its end and collects its output.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.util.Key;

import java.nio.charset.Charset;

public class CapturingProcessHandler extends OSProcessHandler {
  private final ProcessOutput myOutput = new ProcessOutput();

  public CapturingProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
    super(commandLine);
    addCollector();
  }

  public CapturingProcessHandler(Process process, Charset charset) {
    super(process, null, charset);
    addCollector();
  }

  private void addCollector() {
    addProcessListener(new ProcessListener() {
      @Override
      public void onTextAvailable(ProcessEvent event, Key outputType) {
        synchronized (myOutput) {
          if (outputType == ProcessOutputTypes.STDERR) {
            myOutput.appendStderr(event.getText());
          }
          else if (outputType == ProcessOutputTypes.STDOUT) {
            myOutput.appendStdout(event.getText());
          }
        }
      }

      @Override
      public void processTerminated(ProcessEvent event) {
        myOutput.setExitCode(event.getExitCode());
      }
    });
  }

  public ProcessOutput runProcess() {
    return runProcess(-1);
  }

  /** Waits at most the timeout (no limit when it is not positive); on timeout the process is destroyed. */
  public ProcessOutput runProcess(int timeoutInMilliseconds) {
    startNotify();
    if (timeoutInMilliseconds > 0 ? !waitFor(timeoutInMilliseconds) : !waitFor()) {
      myOutput.setTimeout();
      destroyProcess();
    }
    return myOutput;
  }
}
