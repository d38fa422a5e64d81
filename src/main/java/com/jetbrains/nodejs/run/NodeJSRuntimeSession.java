package com.jetbrains.nodejs.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.javascript.debugger.CommandLineDebugConfigurator;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * One launch of a Node.js run configuration on the interpreter that a run configuration extension runs: it starts the command line
 * (its paths already as the interpreter sees them) with the given ports open.
 */
public interface NodeJSRuntimeSession {
  /**
   * openPorts may be empty when no debug port is set, and the debug configurator may be null.
   */
  ProcessHandler createProcessHandler(GeneralCommandLine commandLine,
                                      @Nullable CommandLineDebugConfigurator debugConfigurator,
                                      List<Integer> openPorts) throws ExecutionException;
}
