package com.jetbrains.nodejs.debug;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A run configuration that a Node.js debug runner can connect to: where the debuggee listens, how
 * its scripts map to local files, and what to start before attaching.
 */
public interface NodeJSDebuggableConfiguration {
  /** The host the debugger connects to. */
  String getHost();

  /** The debug port the debugger connects to. */
  int computeDebugPort();

  /**
   * Maps the debuggee's script locations to local files. It never returns null, so callers need no
   * null check.
   */
  @NotNull
  NodeJSFileFinder createFileFinder();

  /** The state that starts the debuggee on the debug port, or null when there is nothing to start (attach only). */
  @Nullable
  RunProfileState createState(@NotNull ExecutionEnvironment env, int debugPort) throws ExecutionException;
}
