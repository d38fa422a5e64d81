package com.jetbrains.nodejs.util;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessOutput;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds and runs node and npm command lines.
 */
public final class CommandLineUtil {
  /**
   * This is 30 seconds, the limit executeAndGetStdout uses.
   */
  private static final int DEFAULT_TIMEOUT_MS = 30000;

  private CommandLineUtil() {
  }

  /**
   * npm run in the working folder with the given node interpreter: an npm given as its JavaScript entry (npm-cli.js, or a link
   * to it) is run by that interpreter; any other npm is run as is, with the interpreter's folder first on PATH.
   */
  @NotNull
  public static GeneralCommandLine createNpmCommandLine(@NotNull File workingDir,
                                                        @NotNull File nodeInterpreter,
                                                        @NotNull File npmExe,
                                                        @NotNull List<String> args) {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.setWorkDirectory(workingDir);
    commandLine.setCharset(StandardCharsets.UTF_8);
    // The canonical form follows links, so a link named "npm" that points at npm-cli.js is run
    // through node below.
    File npmFile = canonical(npmExe);
    if (npmFile.getName().endsWith(".js")) {
      commandLine.setExePath(nodeInterpreter.getAbsolutePath());
      // Node is given the canonical script path. The other branch runs npmExe as given, without
      // following links.
      commandLine.addParameter(npmFile.getAbsolutePath());
    }
    else {
      commandLine.setExePath(npmExe.getAbsolutePath());
    }
    commandLine.addParameters(args);
    // For example, /opt/node/bin/node puts /opt/node/bin first on PATH, so tools npm starts find
    // this node before any other.
    String nodeDir = nodeInterpreter.getAbsoluteFile().getParent();
    if (nodeDir != null) {
      // This is the IDE process's own PATH. If it is unset, the node folder alone becomes PATH.
      String path = System.getenv("PATH");
      commandLine.withEnvironment("PATH", path == null ? nodeDir : nodeDir + File.pathSeparator + path);
    }
    return commandLine;
  }

  /** Runs the command line to its end, or until the timeout (in milliseconds) passes, handing its output to the listener too. */
  @NotNull
  public static ProcessOutput execute(@NotNull GeneralCommandLine commandLine,
                                      int timeoutMs,
                                      @Nullable ProcessListener listener) throws ExecutionException {
    CapturingProcessHandler handler = new CapturingProcessHandler(commandLine);
    if (listener != null) {
      handler.addProcessListener(listener);
    }
    // On timeout, the returned output reports isTimeout() instead of a finished process.
    return handler.runProcess(timeoutMs);
  }

  /** The lines the command line writes to stdout; it fails when the process fails or times out. */
  @NotNull
  public static List<String> executeAndGetStdout(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    ProcessOutput output = execute(commandLine, DEFAULT_TIMEOUT_MS, null);
    // This is checked before the exit code, so a timeout is reported as a timeout rather than by
    // whatever code it left.
    if (output.isTimeout()) {
      throw new ExecutionException("Timed out: " + commandLine.getCommandLineString());
    }
    if (output.getExitCode() != 0) {
      // Stderr goes into the message, and stdout is dropped on failure.
      throw new ExecutionException("'" + commandLine.getCommandLineString() + "' exited with code " + output.getExitCode() + ": "
                                   + output.getStderr());
    }
    return output.getStdoutLines();
  }

  @NotNull
  public static OSProcessHandler createProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    return new OSProcessHandler(commandLine);
  }

  /** Gives the command line the user's environment variables, with or without the parent's. */
  public static void configureShellEnvironment(@NotNull GeneralCommandLine commandLine, @NotNull EnvironmentVariablesData envData) {
    envData.configureCommandLine(commandLine, true);
  }

  private static File canonical(File file) {
    try {
      return file.getCanonicalFile();
    }
    catch (IOException e) {
      // If the path cannot be made canonical, the absolute path is used and links are not
      // followed.
      return file.getAbsoluteFile();
    }
  }
}
