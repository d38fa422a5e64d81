package com.jetbrains.plugins.remotesdk;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.target.TargetedCommandLineBuilder;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remote.RemoteSdkProperties;
import com.intellij.remote.RemoteSdkPropertiesHolder;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.config.unified.SshConfigManager;
import com.intellij.ssh.target.SshTargetEnvironmentRequest;
import com.intellij.ssh.ui.unified.SshUiData;
import com.intellij.util.Consumer;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManagerImpl;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** Runs commands on the SSH hosts of remote interpreters and knows the kinds of connections and servers they use. */
public final class RemoteSdkUtil {
  private RemoteSdkUtil() {
  }

  /** Runs the command line on the credentials' host and collects its output. */
  public static ProcessOutput getProcessOutput(Project project, RemoteCredentials credentials, GeneralCommandLine commandLine)
    throws RemoteSdkException {
    // Built from the credentials alone, not looked up among the saved SSH configurations.
    SshUiData ssh = new SshUiData(new SshConfig(true), false);
    ssh.loadFromCredentials(credentials);
    TargetedCommandLineBuilder builder = new TargetedCommandLineBuilder();
    builder.setExePath(commandLine.getExePath());
    // Only the executable and the parameters are carried over; the command line's working
    // directory and environment are not.
    builder.addParameters(commandLine.getParametersList().getList());
    try {
      Process process = new SshTargetEnvironmentRequest(ssh.getConfig()).prepareEnvironment().createProcess(builder.build(), List.of());
      // Output is decoded as UTF-8 whatever the remote locale; runProcess blocks until the process
      // ends.
      return new CapturingProcessHandler(process, StandardCharsets.UTF_8).runProcess();
    }
    catch (ExecutionException e) {
      // Launch failures are rethrown as RemoteSdkException and keep their cause.
      throw new RemoteSdkException(e.getMessage(), e);
    }
  }

  /**
   * Connects to the host and makes the helpers folder (the data's default, in the user's home), under a modal progress; the folder is
   * handed to the consumer. False when the connection fails.
   */
  public static boolean testConnectionAndCreateHelpersPath(Project project, RemoteCredentials credentials, RemoteSdkPropertiesHolder data,
                                                           String title, Consumer<RemoteSdkProperties> consumer) throws RemoteSdkException {
    // mkdir -p also makes missing parents and succeeds when the folder already exists.
    String helpersPath = data.getDefaultHelpersName();
    ProcessOutput output = ProgressManager.getInstance().runProcessWithProgressSynchronously(
      () -> getProcessOutput(project, credentials, new GeneralCommandLine("mkdir", "-p", helpersPath)), title, true, project);
    // Any non-zero exit, including a failing mkdir, counts as a failed connection, and the data is
    // then left unchanged.
    if (output.getExitCode() != 0) {
      return false;
    }
    // The helpers path is set before the consumer sees the data.
    data.setHelpersPath(helpersPath);
    consumer.consume(data);
    return true;
  }

  /** The SFTP deployment servers of the project (without one: of the IDE and the open projects); web deployment credentials name one of them. */
  public static List<WebServerConfig> getSftpServerList(Project project) {
    List<WebServerConfig> servers = project == null ? WebServersConfigManagerImpl.getServersFromAllOpenProjects(true)
                                                    : WebServersConfigManager.getInstance(project).getServers(true);
    // Servers with other access types cannot give SSH credentials, so they are filtered out.
    return servers.stream().filter(server -> server.getAccessType() == AccessType.SFTP).toList();
  }

  public static List<SshConfig> getSshConfigList(Project project) {
    return SshConfigManager.getInstance(project).getConfigs();
  }

  /** The stand-in's credentials are whole once loaded: nothing is kept elsewhere (e.g. passwords) to fetch later. */
  public static void fullyLoadCredentials(RemoteSdkAdditionalData<?> data, Project project) {
  }

  public static boolean isSshOrVagrantCredentialType(CredentialsType<?> type) {
    // Web deployment credentials do not count here, unlike in producesSshSdkCredentials; the two
    // SSH types are compared as their single registered instances.
    return type == SshCredentialsType.getInstance() || type == SshConfigCredentialsType.getInstance() || CredentialsType.VAGRANT.equals(type);
  }
}
