/*
 * Provides two static helpers for nodeunit runs: one builds the test-results console for a started
 * process, the other validates run settings before launch. createConsole wraps the environment's
 * run profile in SM test-runner console properties, attaches the console to the process handler
 * and ties its lifetime to the project. checkConfiguration checks settings in a fixed order (Node
 * executable, module directory, working directory, then test directory or file) and throws
 * RuntimeConfigurationError at the first failure.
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
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.testIntegration.TestLocationProvider;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class NodeunitExecutionUtils {

	/**
	 * The private constructor prevents instantiation, since every member is static.
	 */
	private NodeunitExecutionUtils() {
	}

	public static ConsoleView createConsole (@NotNull final Project project,
			@NotNull final ProcessHandler processHandler,
			@NotNull final ExecutionEnvironment env, final Executor executor,
			@NotNull final TestLocationProvider locationProvider) {

		// The cast assumes the environment's run profile is a NodeunitRunConfiguration; any other
		// profile fails here with a ClassCastException.
		final NodeunitRunConfiguration runConfiguration = (NodeunitRunConfiguration) env.getRunProfile();
		final TestConsoleProperties testConsoleProperties = new SMTRunnerConsoleProperties(runConfiguration, "Nodeunit", executor);

		final ConsoleView testsOutputConsoleView = SMTestRunnerConnectionUtil
				.createConsoleWithCustomLocator("Nodeunit", testConsoleProperties, env, locationProvider);
		// Attaching feeds the process output into this console.
		testsOutputConsoleView.attachToProcess(processHandler);

		// Registering with the project disposes the console when the project is disposed; the cast
		// relies on the returned console being Disposable.
		Disposer.register(project, (Disposable) testsOutputConsoleView);
		return testsOutputConsoleView;

	}

	public static void checkConfiguration(@NotNull final NodeunitSettings settings) throws RuntimeConfigurationException {
		final File nodeFile = new File(settings.getNodePath());
		if (nodeFile.isFile() && nodeFile.canExecute()) {
			final String nodeunitModuleDirPath = settings.getNodeunitModuleDir();
			// A bare "." is rejected even though it would name an existing directory, so only an
			// explicit path passes.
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
			if (settings.getTestType() == NodeunitTestType.DIRECTORY) {
				if (settings.getDirectory().isEmpty()) {
					throw new RuntimeConfigurationError("Please specify nonempty test directory.");
				}
				// The test directory is resolved against the working directory, so a relative
				// value such as "test" becomes workingDir/test.
				final File testDirectory = new File(workingDirectory, settings.getDirectory());
				if (!testDirectory.isDirectory()) {
					throw new RuntimeConfigurationError("Please specify test directory correctly.");
				}
			} else {
				// Every test type other than DIRECTORY is checked as a single file, also resolved
				// under the working directory.
				final File jsTestFile = new File(workingDirectory, settings.getJsFile());
				if (!jsTestFile.isFile()) {
					throw new RuntimeConfigurationError("Please specify JavaScript test file correctly.");
				}
			}
		} else {
			// The Node path is checked before anything else, so a missing, non-file or
			// non-executable path fails here before any other setting is examined.
			throw new RuntimeConfigurationError("Please specify an executable file as Node path.");
		}
	}
}
