// Stands in for the host IDE's API: one Node.js run on its target (here always this machine): builds the node command line and starts it.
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
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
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

  public NodeTargetRun(NodeJsInterpreter interpreter, Project project, CommandLineDebugConfigurator configurator, NodeTargetRunOptions options) {
    if (!(interpreter instanceof NodeJsLocalInterpreter)) {
      throw new UnsupportedOperationException("Only local Node.js interpreters can run here: " + interpreter.getPresentableName());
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

  /** The path as the target sees it: on this machine, the local path itself. */
  public String path(String localPath) {
    return localPath;
  }

  public TargetValue<String> path(Path localPath) {
    return TargetValue.fixed(localPath.toString());
  }

  public ProcessHandler startProcess() throws ExecutionException {
    GeneralCommandLine commandLine = new GeneralCommandLine(((NodeJsLocalInterpreter)myInterpreter).getInterpreterSystemDependentPath());
    commandLine.addParameters(myNodeOptions);
    commandLine.addParameters(myCommandLineBuilder.getParameters());
    commandLine.setWorkDirectory(myCommandLineBuilder.getWorkingDirectory());
    myEnvData.configureCommandLine(commandLine, true);
    commandLine.withEnvironment(myCommandLineBuilder.getEnvironment());
    OSProcessHandler handler = new OSProcessHandler(commandLine);
    handler.putUserData(TARGET_RUN, this);
    return handler;
  }
}
