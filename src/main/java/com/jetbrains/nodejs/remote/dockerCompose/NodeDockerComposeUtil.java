/*
 * Resolves Docker Compose credentials from a Node.js run configuration's remote interpreter and
 * starts the configuration's command as a Compose service. getCredentials is the base lookup, and
 * both isMatchingConfiguration and getDockerComposeCredentialsHolder build on it.
 * createDockerComposeProcess maps each open port to the same number and adds the project's default
 * volume bindings to the path mapper. When debugging, it lets a debug session adjust the setup. It
 * then translates the command and working directory to container paths, issues a Compose "up" for
 * the configured service, and returns the handler, rethrowing every failure from that step as an
 * exception.
 */
package com.jetbrains.nodejs.remote.dockerCompose;

import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.compose.configuration.beans.common.DockerComposePort;
import com.intellij.docker.compose.service.DockerComposeServiceClient;
import com.intellij.docker.compose.service.commands.AbstractServiceCmd;
import com.intellij.docker.remote.DockerComposeCredentialsCase;
import com.intellij.docker.remote.DockerComposeCredentialsHolder;
import com.intellij.docker.remote.DockerComposeCredentialsType;
import com.intellij.docker.remote.DockerContainerSettings;
import com.intellij.docker.remote.DockerProcessUtil;
import com.intellij.docker.remote.run.common.VolumesBuilder;
import com.intellij.docker.remote.run.runtime.DockerUtil;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.docker.remote.run.runtime.WrappedInternalServerErrorException;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.jetbrains.nodejs.remote.NodeJSRemoteInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.AbstractPathMapper;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.nodejs.run.NodeJsRunConfiguration;
import com.jetbrains.plugins.remotesdk.RemoteProcessUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeDockerComposeUtil {
  private NodeDockerComposeUtil() {
  }

  public static boolean isMatchingConfiguration(@NotNull NodeJsRunConfiguration configuration) {
    RemoteSdkAdditionalData credentials = getCredentials(configuration);
    // Null credentials give false; otherwise the connection type must equal the Compose type
    // singleton.
    return credentials != null && DockerComposeCredentialsType.getInstance().equals(credentials.getRemoteConnectionType());
  }

  public static @Nullable RemoteSdkAdditionalData getCredentials(@NotNull NodeJsRunConfiguration configuration) {
    // tryCast returns null for interpreters that are not remote, so those fall through to the
    // final null.
    NodeJsRemoteInterpreter remoteInterpreter = NodeJsRemoteInterpreter.tryCast(configuration.getInterpreter());
    if (remoteInterpreter != null) {
      NodeJSRemoteInterpreterManager manager;
      try {
        manager = NodeJSRemoteInterpreterManager.getInstance();
        assert manager != null;
        return manager.getRemoteSdkAdditionalData(configuration.getProject(), remoteInterpreter.getRemoteUrl());
      } catch (ExecutionException e) {
        return null;
      }
    }
    return null;
  }

  public static @Nullable DockerComposeCredentialsHolder getDockerComposeCredentialsHolder(@NotNull NodeJsRunConfiguration configuration) {
    RemoteSdkAdditionalData credentials = getCredentials(configuration);
    return credentials != null ? getDockerComposeCredentialsHolder(credentials) : null;
  }

  private static @Nullable DockerComposeCredentialsHolder getDockerComposeCredentialsHolder(@NotNull RemoteSdkAdditionalData credentials) {
    // The Ref lets the anonymous case write its result; it stays null unless the Compose callback
    // runs, so other connection types yield null.
    final Ref<DockerComposeCredentialsHolder> result = Ref.create();
    credentials.switchOnConnectionType(new DockerComposeCredentialsCase() {
      @Override
      public void process(DockerComposeCredentialsHolder credentials) {
        result.set(credentials);
      }
    });
    return result.get();
  }

  public static @NotNull KillableColoredProcessHandler createDockerComposeProcess(@NotNull Project project,
                                                                                  @NotNull NodeJsRunConfiguration configuration,
                                                                                  @NotNull NodeDockerComposeProcessConnectionData data,
                                                                                  @NotNull GeneralCommandLine commandLine,
                                                                                  @NotNull AbstractPathMapper pathMapper,
                                                                                  @NotNull List<Integer> openPorts,
                                                                                  boolean debug) throws ExecutionException {
    List<DockerComposePort> dockerComposePorts = new ArrayList<>();
    for (Integer port : openPorts) {
      // Each port is published with the same number on both sides, so 9229 becomes a 9229 to 9229
      // mapping; the first argument is left null.
      DockerComposePort dockerComposePort = new DockerComposePort(null, port, port);
      dockerComposePorts.add(dockerComposePort);
    }

    DockerContainerSettings containerSettings = DockerContainerSettings.defaultSettings(project);

    // The default bindings must be added before getCommand and getWorkingDirectory use the mapper,
    // or paths under bound volumes would not convert. The cast requires the mapper to actually be
    // a PathMappingSettings, and duplicate pairs go through addMappingCheckUnique.
    for (DockerVolumeBindingImpl binding : containerSettings.getVolumeBindings()) {
      ((PathMappingSettings)pathMapper).addMappingCheckUnique(binding.getHostPath(), binding.getContainerPath());
    }

    PathMappingSettings extraMapper = null;
    // Runs before the environment, command and working directory are read from commandLine. It
    // receives the same port list later passed to the Compose command. Its returned mapper, null
    // when not debugging, is fed into setupVolumesBinds.
    if (debug) {
      NodeDockerComposeDebugSession session = new NodeDockerComposeDebugSession(commandLine, dockerComposePorts);
      extraMapper = session.configure(data.getRemoteProjectPath());
    }

    // A copy, so the map given to the Compose command is separate from the command line's own
    // environment.
    Map<String, String> env = new HashMap<>(commandLine.getEnvironment());
    String[] command = getCommand(configuration, commandLine, pathMapper);
    String workingDir = getWorkingDirectory(commandLine, pathMapper);

    VolumesBuilder volumesBinds = DockerProcessUtil.setupVolumesBinds(extraMapper, containerSettings);

    KillableColoredProcessHandler handler;

    try {
      RemoteDockerRuntime dockerRuntime = RemoteDockerRuntime.create(data.getAccount(), project);
      DockerComposeServiceClient serviceClient = DockerComposeServiceClient.getInstance(dockerRuntime);
      // The up command is built on a runtime created from the data's account, then filled with the
      // compose files, service name, environment, command, working directory, ports and volumes.
      AbstractServiceCmd cmd = serviceClient.upServicesCmd();
      AbstractServiceCmd servicesCmd = cmd.withConfigurationPath(data.getComposeFilePaths()).
        withEnvs(data.getEnvs())
        .withServiceName(data.getComposeServiceName())
        .withEnvironment(env)
        .withCommand(command)
        .withWorkingDir(workingDir)
        .withPorts(dockerComposePorts)
        .withVolumes(volumesBinds.build());
      handler = servicesCmd.execute();
    }
    catch (WrappedInternalServerErrorException e) {
      throw DockerUtil.propagateInternalServerErrorException(e);
    }
    catch (ServerRuntimeException | IOException e) {
      throw DockerUtil.propagateRemoteSdkException(e);
    }
    catch (Throwable e) {
      throw new RemoteSdkException(e.getMessage(), e);
    }
    return handler;
  }

  private static @Nullable String[] getCommand(@NotNull NodeJsRunConfiguration configuration,
                                              @NotNull GeneralCommandLine commandLine,
                                              @NotNull AbstractPathMapper pathMapper) {
    String inputPath = configuration.getInputPath();
    // An empty or null input path yields a null command, so no command is passed to the service.
    if (StringUtil.isEmpty(inputPath)) {
      return null;
    }
    // The full list, executable included, is converted through the path mapper into the command
    // run in the container.
    List<String> commandList = commandLine.getCommandLineList(null);
    return RemoteProcessUtil.buildRemoteCommand(pathMapper, commandList);
  }

  private static @Nullable String getWorkingDirectory(@NotNull GeneralCommandLine commandLine, @NotNull AbstractPathMapper pathMapper) {
    File directory = commandLine.getWorkDirectory();
    // Without a working directory, none is sent to the service.
    if (directory == null) {
      return null;
    }
    // The host path is first mapped to its container path, then rewritten to the remote
    // file-system style.
    return RemoteProcessUtil.toRemoteFileSystemStyle(pathMapper.convertToRemote(directory.getPath()));
  }
}
