/*
 * Runs Mocha tests. A node command line is built that runs the package's bin/mocha.js with the
 * bundled reporter and the test directory. The process is then wired into a test-runner console
 * that reads the reporter's service messages and builds the test tree. The interpreter path,
 * package path and settings are fixed at construction, and each execute call builds a fresh
 * command line and process.
 */
package com.jetbrains.nodejs.mocha.execution;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;
import com.jetbrains.nodejs.util.NodeJsCodeLocator;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A Mocha run: node runs the mocha package's runner on the test directory, in the working directory, with the bundled
 * reporter, whose service messages the test console reads.
 */
public class MochaRunProfileState implements RunProfileState {
  private static final String FRAMEWORK_NAME = "Mocha";
  /**
   * Path relative to the plugin's bundled JavaScript directory; getReporterFile resolves it to a
   * real file.
   */
  private static final String REPORTER = "mocha-intellij/mochaIntellijReporter.js";

  private final ExecutionEnvironment myEnvironment;
  private final String myNodeInterpreterPath;
  private final String myMochaPackagePath;
  private final MochaRunSettings myRunSettings;

  public MochaRunProfileState(@NotNull Project project,
                              @NotNull ExecutionEnvironment environment,
                              @NotNull String nodeInterpreterPath,
                              @NotNull String mochaPackagePath,
                              @NotNull MochaRunSettings runSettings) {
    myEnvironment = environment;
    myNodeInterpreterPath = nodeInterpreterPath;
    myMochaPackagePath = mochaPackagePath;
    myRunSettings = runSettings;
  }

  @Override
  public ExecutionResult execute(Executor executor) throws ExecutionException {
    // Building the command line can already fail with ExecutionException, for example when the
    // bundled reporter is missing; that failure comes out of execute unchanged.
    ProcessHandler processHandler = new KillableColoredProcessHandler(createCommandLine());
    // The environment's run profile is cast to RunConfiguration, because the console properties
    // need a configuration. This state only works for profiles that are run configurations.
    SMTRunnerConsoleProperties consoleProperties =
      new SMTRunnerConsoleProperties((RunConfiguration)myEnvironment.getRunProfile(), FRAMEWORK_NAME, executor);
    ConsoleView console = SMTestRunnerConnectionUtil.createConsole(FRAMEWORK_NAME, consoleProperties);
    // Prints the exit code to the console once the process ends.
    ProcessTerminatedListener.attach(processHandler);
    console.attachToProcess(processHandler);
    return new DefaultExecutionResult(console, processHandler);
  }

  @NotNull
  private GeneralCommandLine createCommandLine() throws ExecutionException {
    GeneralCommandLine commandLine = new GeneralCommandLine(myNodeInterpreterPath);
    // A relative test directory given below resolves against this directory.
    commandLine.setWorkDirectory(myRunSettings.getWorkingDir());
    // The runner script is found inside the package directory: /p/node_modules/mocha gives
    // /p/node_modules/mocha/bin/mocha.js. That path becomes node's first argument, so node runs
    // mocha's script directly.
    commandLine.addParameter(new File(myMochaPackagePath, "bin/mocha.js").getAbsolutePath());
    // Mocha loads a reporter from the file path given after --reporter. An absolute path keeps it
    // found whatever the working directory is.
    commandLine.addParameters("--reporter", getReporterFile().getAbsolutePath());
    // The test directory goes last, as mocha's positional argument, and is passed exactly as
    // stored.
    commandLine.addParameter(myRunSettings.getTestDirPath());
    // Applies the configured variables; the passParentEnv flag decides whether the parent
    // environment is inherited as well.
    EnvironmentVariablesData.create(myRunSettings.getEnv(), myRunSettings.isPassParentEnv()).configureCommandLine(commandLine, true);
    return commandLine;
  }

  @NotNull
  private static File getReporterFile() throws ExecutionException {
    try {
      return NodeJsCodeLocator.getFileRelativeToJsDir(REPORTER).toFile();
    }
    catch (IOException e) {
      // Wrapping the IOException makes a missing reporter an ordinary run failure rather than an
      // unchecked error.
      throw new ExecutionException("Bundled Mocha reporter not found: " + REPORTER, e);
    }
  }
}
