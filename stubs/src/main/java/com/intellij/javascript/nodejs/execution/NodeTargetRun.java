// Stands in for the host IDE's API: one Node.js run on its target: builds the node command line and starts it; a local interpreter's
// run here, a remote one's through the launch session of the extension that runs it.
package com.intellij.javascript.nodejs.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.target.TargetedCommandLineBuilder;
import com.intellij.execution.target.value.TargetValue;
import com.intellij.javascript.debugger.CommandLineDebugConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.execution.runConfiguration.NodeRunConfigurationExtensionsManager;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class NodeTargetRun {
  private static final Key<NodeTargetRun> TARGET_RUN = Key.create("NodeTargetRun");

  private final NodeJsInterpreter myInterpreter;
  private final Project myProject;
  private final List<String> myNodeOptions = new ArrayList<>();
  private final TargetedCommandLineBuilder myCommandLineBuilder = new TargetedCommandLineBuilder();
  private EnvironmentVariablesData myEnvData = EnvironmentVariablesData.DEFAULT;
  private NodeRunConfigurationExtensionsManager.LaunchSession myLaunchSession;

  public NodeTargetRun(NodeJsInterpreter interpreter, Project project, CommandLineDebugConfigurator configurator, NodeTargetRunOptions options) {
    if (!(interpreter instanceof NodeJsLocalInterpreter) && !(interpreter instanceof NodeJsRemoteInterpreter)) {
      throw new UnsupportedOperationException("Only local and remote Node.js interpreters can run here: " + interpreter.getPresentableName());
    }
    myInterpreter = interpreter;
    myProject = project;
  }

  public static NodeTargetRun getTargetRun(ProcessHandler processHandler) {
    return processHandler.getUserData(TARGET_RUN);
  }

  public NodeJsInterpreter getInterpreter() {
    return myInterpreter;
  }

  public Project getProject() {
    return myProject;
  }

  /** Parameters that follow the node options: the script and its arguments, and the working directory. */
  public TargetedCommandLineBuilder getCommandLineBuilder() {
    return myCommandLineBuilder;
  }

  public EnvironmentVariablesData getEnvData() {
    return myEnvData;
  }

  public void setEnvData(EnvironmentVariablesData envData) {
    myEnvData = envData;
  }

  public void addNodeOptionsWithExpandedMacros(boolean mergeWithExistingNodeOptions, String nodeOptions) {
    myNodeOptions.addAll(List.of(ParametersList.parse(nodeOptions)));
  }

  /** The path as the target sees it: the local path itself (a remote interpreter's launch session maps it when it starts the process). */
  public String path(String localPath) {
    return localPath;
  }

  /**
   * The IDE's NodeTargetRun maps a local path into the target's file system, while this stub gives
   * a fixed value holding the local path unchanged, on every target.
   */
  public TargetValue<String> path(Path localPath) {
    return TargetValue.fixed(localPath.toString());
  }

  public void setLaunchSession(NodeRunConfigurationExtensionsManager.LaunchSession launchSession) {
    myLaunchSession = launchSession;
  }

  public ProcessHandler startProcess() throws ExecutionException {
    boolean local = myInterpreter instanceof NodeJsLocalInterpreter;
    GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.setExePath(local ? ((NodeJsLocalInterpreter)myInterpreter).getInterpreterSystemDependentPath() : null);
    commandLine.addParameters(myNodeOptions);
    commandLine.addParameters(myCommandLineBuilder.getParameters());
    commandLine.setWorkDirectory(myCommandLineBuilder.getWorkingDirectory());
    myEnvData.configureCommandLine(commandLine, true);
    commandLine.withEnvironment(myCommandLineBuilder.getEnvironment());
    ProcessHandler handler = myLaunchSession == null ? null : myLaunchSession.startProcess(commandLine);
    if (handler == null) {
      if (!local) {
        throw new ExecutionException("No run configuration extension runs the remote interpreter " + myInterpreter.getPresentableName());
      }
      handler = new OSProcessHandler(commandLine);
    }
    handler.putUserData(TARGET_RUN, this);
    return handler;
  }
}
