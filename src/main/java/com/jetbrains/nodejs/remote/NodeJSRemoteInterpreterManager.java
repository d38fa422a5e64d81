/*
 * Abstract base of the remote Node.js interpreter service, reached as a single instance through
 * getInstance. Subclasses supply version detection, SDK data lookup, path mappings and credential
 * loading. The concrete helpers here wrap an interpreter id as a NodeJsRemoteInterpreter and go
 * through createTargetRunSetup, either to reach the target's files or to start a process there.
 * The int-port overload of createProcessHandler turns its two ports into the port list and
 * delegates to the list overload.
 */
package com.jetbrains.nodejs.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.target.TargetedCommandLine;
import com.intellij.execution.target.TargetedCommandLineBuilder;
import com.intellij.javascript.nodejs.NodeFileTransfer;
import com.intellij.javascript.nodejs.execution.NodeTargetRunOptions;
import com.intellij.javascript.nodejs.interpreter.NodeTargetRunSetup;
import com.intellij.javascript.nodejs.interpreter.remote.NodeBaseRemoteInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remote.RemoteSdkProperties;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.text.SemVer;
import com.jetbrains.nodejs.NodeJSBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NodeJSRemoteInterpreterManager extends NodeBaseRemoteInterpreterManager {

  public static @NotNull NodeJSRemoteInterpreterManager getInstance() {
    // requireNonNull throws NullPointerException when the base instance is null, and the cast
    // throws ClassCastException when it is of another type.
    NodeJSRemoteInterpreterManager instance = (NodeJSRemoteInterpreterManager)Objects.requireNonNull(getInstanceBase());
    return instance;
  }

  @Nullable
  @Override
  public abstract SemVer getNodeVersion(@Nullable Project project,
                             @NotNull RemoteCredentials credentials,
                             @NotNull RemoteSdkProperties additionalData) throws RemoteSdkException, InterruptedException;

  @Override
  public abstract @NotNull NodeJSRemoteSdkAdditionalData getRemoteSdkAdditionalData(@Nullable Project project,
                                                                                    @NotNull NodeJsRemoteInterpreter interpreter)
    throws ExecutionException;

  public abstract @NotNull PathMappingSettings setupMappings(@NotNull Project project,
                                                             @NotNull final NodeJSRemoteSdkAdditionalData remoteSdkAdditionalData)
    throws ExecutionException;

  public abstract void loadFullyCredentials(@NotNull NodeJSRemoteSdkAdditionalData additionalData);

  public static String noRemoteNodeInterpreterPluginMessage() {
    return NodeJSBundle.message("node.remote.no.plugin.error.message");
  }

  /** The interpreter with the id (its remote URL). */
  public @NotNull NodeJSRemoteSdkAdditionalData getRemoteSdkAdditionalData(@Nullable Project project, @NotNull String interpreterId)
    throws ExecutionException {
    // The id is the interpreter's remote URL, wrapped so the abstract overload does the lookup.
    return getRemoteSdkAdditionalData(project, new NodeJsRemoteInterpreter(interpreterId));
  }

  public @NotNull PathMappingSettings setupMappings(@NotNull Project project, @NotNull RemoteSdkAdditionalData remoteSdkAdditionalData)
    throws ExecutionException {
    // Narrows the general data type to the Node.js one; any other data type throws
    // ClassCastException.
    return setupMappings(project, (NodeJSRemoteSdkAdditionalData)remoteSdkAdditionalData);
  }

  /** The files of the interpreter's machine, reached as its run setup reaches them. */
  public @NotNull NodeFileTransfer getFileTransfer(@NotNull Project project, @NotNull RemoteSdkAdditionalData data) throws ExecutionException {
    // The SDK id serves as the interpreter id, and the run setup uses default run options.
    NodeTargetRunSetup setup = createTargetRunSetup(project, new NodeJsRemoteInterpreter(data.getSdkId()), new NodeTargetRunOptions());
    return new NodeRemoteTransferImpl(setup.getTargetEnvironmentRequest(), setup.getPathMapper());
  }

  /** Starts the command line on the interpreter's machine, as its run setup says, with the debug and profiling ports (-1: none) forwarded. */
  public @NotNull ProcessHandler createProcessHandler(@NotNull Project project, @NotNull GeneralCommandLine commandLine,
                                                     @NotNull String interpreterId, int debugPort, int profilingPort)
    throws ExecutionException, InterruptedException {
    // Negative ports are skipped, so for example a debug port of 9229 with a profiling port of -1
    // forwards only 9229, and -1 for both forwards nothing.
    List<Integer> ports = new ArrayList<>();
    if (debugPort >= 0) {
      ports.add(debugPort);
    }
    if (profilingPort >= 0) {
      ports.add(profilingPort);
    }
    return createProcessHandler(project, commandLine, new NodeJsRemoteInterpreter(interpreterId), ports);
  }

  public @NotNull ProcessHandler createProcessHandler(@NotNull Project project, @NotNull GeneralCommandLine commandLine,
                                                     @NotNull NodeJsRemoteInterpreter interpreter, @NotNull List<Integer> ports)
    throws ExecutionException, InterruptedException {
    NodeTargetRunSetup setup = createTargetRunSetup(project, interpreter, new NodeTargetRunOptions());
    TargetedCommandLineBuilder builder = new TargetedCommandLineBuilder();
    builder.addParameters(commandLine.getParametersList().getList());
    if (commandLine.getWorkDirectory() != null) {
      // toSystemIndependentName turns backslashes into forward slashes, for example C:\work
      // becomes C:/work.
      builder.setWorkingDirectory(FileUtil.toSystemIndependentName(commandLine.getWorkDirectory().getPath()));
    }
    // The environment reaches the target twice: as individual variables on the builder, and as
    // data without parent environment passed to the run setup's own configuration.
    commandLine.getEnvironment().forEach(builder::addEnvironmentVariable);
    setup.configureCommandLine(builder, EnvironmentVariablesData.create(commandLine.getEnvironment(), false));
    TargetedCommandLine targetedCommandLine = builder.build();
    // The target environment is prepared first, and the process is then created with the listed
    // ports forwarded.
    Process process = setup.getTargetEnvironmentRequest().prepareEnvironment().createProcess(targetedCommandLine, ports);
    // The targeted command line's text becomes the handler's display string.
    return new KillableColoredProcessHandler(process, targetedCommandLine.toString());
  }
}
