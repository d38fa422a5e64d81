// Stands in for the host IDE's API: a run target's environment, which starts processes and keeps files there.
package com.intellij.execution.target;

import com.intellij.execution.ExecutionException;

import java.util.List;

public interface TargetEnvironment {
  /** Starts the command line on the target; the local ports are forwarded to the same ports there. */
  Process createProcess(TargetedCommandLine commandLine, List<Integer> forwardedPorts) throws ExecutionException;

  void upload(String remotePath, String content) throws ExecutionException;

  void delete(String remotePath) throws ExecutionException;

  /** Closes what the environment holds open on the target. */
  default void shutdown() {
  }
}
