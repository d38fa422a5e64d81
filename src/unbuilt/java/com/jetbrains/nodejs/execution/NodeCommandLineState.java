/*
 * Builds and launches a Node.js process from a run configuration. For runs that are not debug
 * runs, createConsole adds a Node-specific output filter to the console. startProcess assembles
 * the command line in order: working directory, node executable, optional debug flags,
 * provider-contributed parameters, node options, script path and application arguments, then the
 * environment. The resulting handler is registered for termination notice and passed to a browser
 * starter before being returned.
 */
package com.jetbrains.nodejs.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.filters.TextConsoleBuilderImpl;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.ide.browsers.BrowserStarter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.nodejs.run.NodeJSFilter;
import com.jetbrains.nodejs.run.NodeJSRunConfiguration;
import com.jetbrains.nodejs.run.NodeJSRunConfigurationParametersProvider;
import com.jetbrains.nodejs.util.CommandLineUtil;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeCommandLineState extends CommandLineState {
  private final Project myProject;
  /**
   * A value of -1 means no debugging; any other value becomes the port in the debug-break flag.
   */
  private final int myDebugPort;
  private final NodeJSRunConfiguration myRunConfiguration;

  public NodeCommandLineState(@NotNull ExecutionEnvironment environment, int debugPort, @NotNull NodeJSRunConfiguration runConfiguration) {
    super(environment);
    myProject = runConfiguration.getProject();
    myDebugPort = debugPort;
    myRunConfiguration = runConfiguration;
  }

  @Nullable
  @Override
  protected ConsoleView createConsole(@NotNull Executor executor) throws ExecutionException {
    // no console is created here for the debug executor
    if (executor instanceof DefaultDebugExecutor)
      return null;

    TextConsoleBuilder consoleBuilder = getConsoleBuilder();
    // Only TextConsoleBuilderImpl gets the predefined message filter switched on; other builders
    // just receive the NodeJSFilter.
    if (consoleBuilder instanceof TextConsoleBuilderImpl)
      ((TextConsoleBuilderImpl)consoleBuilder).setUsePredefinedMessageFilter(true);
    consoleBuilder.addFilter( new NodeJSFilter(myProject) );
    // Filters are added first because super.createConsole builds the console from this same
    // builder.
    return super.createConsole(executor);
  }

  @NotNull
  @Override
  protected ProcessHandler startProcess() throws ExecutionException {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    final String workingDir = myRunConfiguration.getWorkingDir();
    // A null or empty working directory falls back to the project base path; if that is null too,
    // no directory is set.
    if (!StringUtil.isEmpty(workingDir)) {
      commandLine.setWorkDirectory(workingDir);
    } else {
      final String basePath = myProject.getBasePath();
      if (basePath != null) {
        commandLine.setWorkDirectory(basePath);
      }
    }

    commandLine.setExePath(myRunConfiguration.getPathToNode());

    if (myDebugPort != -1) {
      // For example, port 5858 yields "--debug-brk=5858 --nolazy", placed ahead of the script so
      // node treats them as its own options.
      commandLine.addParameter("--debug-brk=" + myDebugPort);
      commandLine.addParameter("--nolazy");
    }

    // pass parameters to node and process possible NodeJSRunConfigurationParametersProvider-specific parameters
    boolean needNodeParametersUse = true;
    Map<Class, Object> externalParameters = myRunConfiguration.getExternalParameters();
    for (NodeJSRunConfigurationParametersProvider provider : NodeJSRunConfigurationParametersProvider.EP_NAME.getExtensions()) {
      // Each provider's parameters are looked up by its own class; with no entry, null is passed
      // on.
      Object parameters = externalParameters.get(provider.getClass());
      provider.processCommandLine(commandLine, parameters);
      if (provider.changeExecutableCommand(parameters)) {
        // A single provider returning true suppresses the configured node parameters, whatever
        // later providers return.
        needNodeParametersUse = false;
      }
    }

    final String nodeParameters = myRunConfiguration.getNodeParameters();
    if (needNodeParametersUse && !StringUtil.isEmpty(nodeParameters)) {
      commandLine.addParameters(ParametersList.parse(nodeParameters));
    }

    // pass work script file itself
    commandLine.addParameters(myRunConfiguration.getPathToJSFile());

    final String applicationParameters = myRunConfiguration.getApplicationParameters();
    // Added after the script path so these arguments reach the script rather than node.
    if (!StringUtil.isEmpty(applicationParameters)) {
      commandLine.addParameters(ParametersList.parse(applicationParameters));
    }

    commandLine.getEnvironment().putAll(myRunConfiguration.getEnvs());
    // The configured variables are added in any case; this flag decides whether the parent
    // environment is inherited as well.
    commandLine.setPassParentEnvironment(myRunConfiguration.isPassParentEnvs());

    final ProcessHandler processHandler = CommandLineUtil.createProcessHandler(commandLine);
    ProcessTerminatedListener.attach(processHandler, myProject);

    new BrowserStarter(myRunConfiguration, myRunConfiguration.getStartBrowserSettings(), processHandler).start();

    return processHandler;
  }
}
