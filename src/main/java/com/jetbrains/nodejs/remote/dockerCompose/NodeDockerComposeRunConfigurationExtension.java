/*
 * Plugs Docker Compose support into Node.js run configurations. It never creates a local session.
 * For remote runs it acts only when the interpreter's remote SDK data has the Docker Compose
 * connection type; then it supplies a Compose file transfer and a runtime session. The session
 * resolves the Compose credentials each time a process is created and points the command line at
 * the interpreter path. It then hands everything to
 * NodeDockerComposeUtil.createDockerComposeProcess, turning debug mode on only for the default
 * debug executor.
 */
package com.jetbrains.nodejs.remote.dockerCompose;

import com.intellij.docker.remote.DockerComposeCredentialsHolder;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.javascript.debugger.CommandLineDebugConfigurator;
import com.intellij.javascript.nodejs.NodeFileTransfer;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.jetbrains.nodejs.run.NodeJSRunConfigurationExtension;
import com.jetbrains.nodejs.run.NodeJSRuntimeSession;
import com.jetbrains.nodejs.run.NodeJsRunConfiguration;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeDockerComposeRunConfigurationExtension extends NodeJSRunConfigurationExtension {
  @Override
  protected @Nullable NodeJSRuntimeSession createLocalRuntimeSession(@NotNull NodeJsRunConfiguration runConfiguration,
                                                                    @NotNull ExecutionEnvironment environment) {
    // A null result means this extension offers no local session, whatever the configuration.
    return null;
  }

  @Override
  protected @Nullable NodeJSRuntimeSession createRemoteRuntimeSession(@NotNull NodeJsRunConfiguration configuration,
                                                                     @NotNull ExecutionEnvironment environment,
                                                                     @NotNull NodeFileTransfer fileTransfer) {
    // Configurations whose interpreter is not remote, has no SDK data, or uses another connection
    // type get no session here.
    if (!NodeDockerComposeUtil.isMatchingConfiguration(configuration)) {
      return null;
    }
    return new NodeDockerComposeRuntimeSession(configuration, environment.getExecutor());
  }

  @Override
  public boolean isApplicableFor(@NotNull NodeJsRunConfiguration configuration) {
    // Applies to every configuration; the real filtering is done by isMatchingConfiguration inside
    // the create and override methods.
    return true;
  }

  @Override
  public boolean isEnabledFor(@NotNull NodeJsRunConfiguration applicableConfiguration, @Nullable RunnerSettings runnerSettings) {
    return true;
  }

  @Override
  public @Nullable NodeFileTransfer overrideFileTransfer(@NotNull NodeJsRunConfiguration configuration) {
    // Mirrors the check in createRemoteRuntimeSession, so a Compose transfer is offered exactly
    // when a Compose session would be.
    if (NodeDockerComposeUtil.isMatchingConfiguration(configuration)) {
      return new DockerComposeFileTransfer();
    }
    return null;
  }

  /**
   * Keeps only the configuration and executor; credentials are looked up again on every
   * createProcessHandler call rather than captured at session creation.
   */
  private static class NodeDockerComposeRuntimeSession implements NodeJSRuntimeSession {
    private final NodeJsRunConfiguration myConfiguration;
    private final Executor myExecutor;

    private NodeDockerComposeRuntimeSession(@NotNull NodeJsRunConfiguration configuration, @NotNull Executor executor) {
      myConfiguration = configuration;
      myExecutor = executor;
    }

    @Override
    public ProcessHandler createProcessHandler(GeneralCommandLine commandLine,
                                               @Nullable CommandLineDebugConfigurator commandLineDebugConfigurator,
                                               List<Integer> openPorts) throws ExecutionException {
      // requireNonNull makes an unresolvable credential lookup fail with NullPointerException here
      // instead of passing null further down.
      DockerComposeCredentialsHolder credentialsHolder =
        Objects.requireNonNull(NodeDockerComposeUtil.getDockerComposeCredentialsHolder(myConfiguration));
      RemoteSdkAdditionalData commonCredentials = Objects.requireNonNull(NodeDockerComposeUtil.getCredentials(myConfiguration));
      NodeDockerComposeProcessConnectionData data = new NodeDockerComposeProcessConnectionData(commonCredentials,
                                                                                               credentialsHolder);

      // The executable becomes the interpreter path from the SDK data, so the command later
      // translated for the container starts that interpreter.
      commandLine.setExePath(commonCredentials.getInterpreterPath());

      // The debug flag is true only when the executor id equals the default debug executor id; any
      // other executor runs without debug setup.
      return NodeDockerComposeUtil.createDockerComposeProcess(myConfiguration.getProject(),
                                                              myConfiguration,
                                                              data, commandLine,
                                                              commonCredentials.getPathMappings(),
                                                              openPorts,
                                                              DefaultDebugExecutor.EXECUTOR_ID.equals(myExecutor.getId()));
    }
  }
}
