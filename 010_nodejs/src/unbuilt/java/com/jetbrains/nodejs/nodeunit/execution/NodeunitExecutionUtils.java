/*
 * Builds the test-results console for nodeunit runs and validates nodeunit run settings before
 * launch. createConsole takes the run configuration from the execution environment and wraps it in
 * console properties that hand the caller's locator to the test runner. It then attaches the
 * console to the running process and ties its disposal to the project. checkConfiguration checks
 * the interpreter, the module directory, the working directory and the test target in that fixed
 * order, and reports only the first failure.
 */
package com.jetbrains.nodejs.nodeunit.execution;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.sm.runner.SMTestLocator;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.javascript.nodejs.NodeLocalVersionsManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class NodeunitExecutionUtils {
  private NodeunitExecutionUtils() {
  }

  public static ConsoleView createConsole(@NotNull Project project,
                                          @NotNull ProcessHandler processHandler,
                                          @NotNull ExecutionEnvironment env,
                                          @NotNull Executor executor,
                                          @NotNull SMTestLocator locator) {
    // The cast assumes the environment's run profile is a NodeunitRunConfiguration; any other
    // profile type throws ClassCastException here.
    final NodeunitRunConfiguration runConfiguration = (NodeunitRunConfiguration)env.getRunProfile();
    TestConsoleProperties testConsoleProperties = new NodeUnitConsoleProperties(runConfiguration, executor, locator);
    final ConsoleView testsOutputConsoleView =
      SMTestRunnerConnectionUtil.createConsole("Nodeunit", testConsoleProperties);
    // Attaching to the handler is what feeds the process output into this console, so the console
    // only shows results for this process.
    testsOutputConsoleView.attachToProcess(processHandler);
    // Registering with the project disposes the console when the project is disposed, if nothing
    // disposes it earlier.
    Disposer.register(project, testsOutputConsoleView);

    return testsOutputConsoleView;
  }

  public static void checkConfiguration(@NotNull NodeunitSettings settings) throws RuntimeConfigurationException {
    // The remote check comes first because a remote interpreter path would fail the local file
    // checks below with a misleading message.
    if (NodeLocalVersionsManager.isRemote(settings.getNodePath())) {
      throw new RuntimeConfigurationError("Please specify correct Node.js interpreter. Remote interpreters are currently not supported here.");
    }

    final File file = new File(settings.getNodePath());

    // The path must name an existing regular file with execute permission; a directory fails
    // isFile.
    if (!file.isFile() || !file.canExecute()) {
      throw new RuntimeConfigurationError("Please specify an executable file as Node path.");
    }

    final String nodeunitModuleDirPath = settings.getNodeunitModuleDir();
    // "." is rejected explicitly because it would pass isDirectory as the current directory.
    if (nodeunitModuleDirPath.isEmpty() || ".".equals(nodeunitModuleDirPath)) {
      throw new RuntimeConfigurationError("Please specify nodeunit module directory correctly.");
    }

    final File nodeunitModuleDir = new File(nodeunitModuleDirPath);
    if (!nodeunitModuleDir.isDirectory()) {
      throw new RuntimeConfigurationError("Please specify nodeunit module directory correctly.");
    }

    final String workingDirectoryStr = settings.getWorkingDirectory();
    if (workingDirectoryStr.isEmpty() || ".".equals(workingDirectoryStr)) {
      throw new RuntimeConfigurationError("Please specify working directory correctly.");
    }

    final File workingDirectory = new File(workingDirectoryStr);
    if (!workingDirectory.isDirectory()) {
      throw new RuntimeConfigurationError("Please specify working directory correctly.");
    }

    // Test paths are resolved against the working directory; for example, working directory /proj
    // and directory "test" are checked as /proj/test.
    if (settings.getTestType() == NodeunitTestType.DIRECTORY) {
      if (settings.getDirectory().isEmpty()) {
        throw new RuntimeConfigurationError("Please specify nonempty test directory.");
      }

      File testDirectory = new File(workingDirectory, settings.getDirectory());
      if (!testDirectory.isDirectory()) {
        throw new RuntimeConfigurationError("Please specify test directory correctly.");
      }
    } else {
      // Any test type other than DIRECTORY is checked as a single file; an empty file name
      // resolves to the working directory itself, which fails isFile.
      File jsTestFile = new File(workingDirectory, settings.getJsFile());
      if (!jsTestFile.isFile()) {
        throw new RuntimeConfigurationError("Please specify JavaScript test file correctly.");
      }
    }
  }

  /**
   * Console properties whose only change is to return the locator supplied at construction, which
   * the test runner uses to map results back to source.
   */
  private static class NodeUnitConsoleProperties extends SMTRunnerConsoleProperties {
    private final SMTestLocator myLocator;

    public NodeUnitConsoleProperties(NodeunitRunConfiguration configuration,
                                     Executor executor,
                                     SMTestLocator locator) {
      super(configuration, "Nodeunit", executor);
      myLocator = locator;
    }

    @Override
    public SMTestLocator getTestLocator() {
      return myLocator;
    }
  }
}
