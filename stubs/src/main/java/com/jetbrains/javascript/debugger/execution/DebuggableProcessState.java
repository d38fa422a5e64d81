// Stands in for the host IDE's API: the run state of a configuration that can be debugged: it builds the command
// line, starts the process and gives it a console; a debug runner passes its port, a plain run passes -1.
package com.jetbrains.javascript.debugger.execution;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.ConsoleView;

import java.io.File;

public abstract class DebuggableProcessState<C extends DebuggableRunConfiguration> implements RunProfileState {
  protected final C configuration;
  protected final ExecutionEnvironment environment;

  protected DebuggableProcessState(C configuration, ExecutionEnvironment environment) {
    this.configuration = configuration;
    this.environment = environment;
  }

  @Override
  public ExecutionResult execute(Executor executor) throws ExecutionException {
    return createExecutionResult(-1);
  }

  /** Starts the process for a debugger that connects on the port. */
  public ExecutionResult execute(int debugPort) throws ExecutionException {
    return createExecutionResult(debugPort);
  }

  protected ExecutionResult createExecutionResult(int debugPort) throws ExecutionException {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.setExePath(configuration.getExePath());
    if (configuration.getWorkingDirectory() != null) {
      commandLine.setWorkDirectory(configuration.getWorkingDirectory());
    }
    commandLine.getEnvironment().putAll(configuration.getEnvs());
    commandLine.setPassParentEnvironment(configuration.isPassParentEnvs());
    configureCommandLine(commandLine, debugPort);
    ProcessHandler processHandler = createProcessHandler(commandLine, debugPort);
    ProcessTerminatedListener.attach(processHandler);
    TextConsoleBuilder consoleBuilder = new TextConsoleBuilder();
    addConsoleFilters(consoleBuilder);
    ConsoleView console = consoleBuilder.getConsole();
    console.attachToProcess(processHandler);
    return new DefaultExecutionResult(console, processHandler);
  }

  protected void addConsoleFilters(TextConsoleBuilder consoleBuilder) {
  }

  protected abstract void configureCommandLine(GeneralCommandLine commandLine, int debugPort) throws ExecutionException;

  protected ProcessHandler createProcessHandler(GeneralCommandLine commandLine, int debugPort) throws ExecutionException {
    return new OSProcessHandler(commandLine);
  }

  /** The script to run: the configuration's input path, relative ones against the working directory; it must exist. */
  protected String getInputPath() throws ExecutionException {
    String inputPath = configuration.getInputPath().trim();
    File file = new File(inputPath);
    if (!file.isAbsolute() && configuration.getWorkingDirectory() != null) {
      file = new File(configuration.getWorkingDirectory(), inputPath);
    }
    if (!file.isFile()) {
      throw new ExecutionException("Cannot find file " + file.getPath());
    }
    return file.getPath();
  }
}
