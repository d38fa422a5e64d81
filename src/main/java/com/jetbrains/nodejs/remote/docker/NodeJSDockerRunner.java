/*
 * Builds and starts a Docker container that runs a Node.js command for a remote-interpreter run
 * configuration. DockerInputParameters gathers the SDK data, container settings, Docker runtime
 * and path mappings from the project, run configuration and credentials. The runner keeps its own
 * image name, volume list and environment in ContainerData, and addVolumeMapping also writes into
 * the shared PathMappingSettings. execute then merges the command line, the container settings and
 * the requested ports into a single DockerAgentDeploymentConfigImpl and starts it. withImage and
 * any extra volume mappings must be set before execute, because execute builds the config from the
 * state collected so far.
 */
package com.jetbrains.nodejs.remote.docker;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerPortBindingImpl;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.remote.DockerContainerSettings;
import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.docker.remote.run.common.EnvsBuilder;
import com.intellij.docker.remote.run.common.ExtraHostsBuilder;
import com.intellij.docker.remote.run.common.PortsBuilder;
import com.intellij.docker.remote.run.common.VolumesBuilder;
import com.intellij.docker.remote.run.runtime.DockerAgentDeploymentConfigImpl;
import com.intellij.docker.remote.run.runtime.DockerExecProcess;
import com.intellij.docker.remote.run.runtime.DockerUtil;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.docker.remote.run.runtime.WrappedInternalServerErrorException;
import com.intellij.docker.remote.run.runtime.WrappedNotFoundException;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.jetbrains.nodejs.remote.NodeJSRemoteInterpreterManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.nodejs.run.NodeJsRunConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class NodeJSDockerRunner {
  private final static Logger LOG = Logger.getInstance("#com.jetbrains.nodejs.remote.NodeJSDockerUtil");

  /**
   * Per-run container state filled by the builder-style calls and read when execute assembles the
   * config.
   */
  @NotNull private final ContainerData myContainerData;
  @NotNull private final DockerInputParameters myDockerInputParameters;

  /**
   * Optional shell script path; when set, the container command becomes /bin/sh plus this script
   * instead of the SDK interpreter.
   */
  private String myRemoteInterpreter;

  public NodeJSDockerRunner(@NotNull DockerInputParameters dockerInputParameters) {
    myDockerInputParameters = dockerInputParameters;
    myContainerData = new ContainerData();
    myRemoteInterpreter = null;
  }

  public NodeJSDockerRunner withImage(@NotNull String imageName) {
    myContainerData.myImageName = imageName;
    return this;
  }

  /**
   * Adds a host-to-container bind mount and records the matching path mapping so local paths can
   * later be converted to container paths; a binding equal to one already present is ignored.
   */
  public void addVolumeMapping(final DockerVolumeBinding binding) {
    if (containsBinding(binding)) {
      return;
    }

    final String hostPath = convertToDockerPath(binding.getHostPath());
    final String containerPath = binding.getContainerPath();
    myContainerData.myVolumesBuilder.addBoundVolume(containerPath, hostPath, binding.isReadOnly());
    // The path mapping is registered only for new bindings, so the early return above also keeps
    // duplicate mappings out of PathMappingSettings.
    myDockerInputParameters.myPathMappingSettings.add(new PathMappingSettings.PathMapping(DockerUtil.toHostPath(hostPath), containerPath));
  }

  /**
   * Compares host paths after convertToDockerPath, so two spellings of one host folder (backslash
   * and forward-slash forms) count as the same binding; null paths compare as empty strings.
   */
  private boolean containsBinding(final DockerVolumeBinding newBinding) {
    for (final DockerVolumeBinding binding : myContainerData.myVolumesBuilder.build()) {
      if (convertToDockerPath(StringUtil.notNullize(binding.getHostPath())).equals(convertToDockerPath(StringUtil.notNullize(newBinding.getHostPath())))
          && StringUtil.notNullize(binding.getContainerPath()).equals(StringUtil.notNullize(newBinding.getContainerPath()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Normalizes separators to forward slashes first, then lets DockerUtil.toUnixPath produce the
   * form Docker expects.
   */
  public static String convertToDockerPath(@NotNull String path) {
    return DockerUtil.toUnixPath(FileUtil.toSystemIndependentName(path));
  }

  /**
   * Mounts a local temporary folder read-write at the container path that localPath already maps
   * to, so the container sees the temporary content in place of the original; unlike
   * addVolumeMapping, it adds no path mapping.
   */
  public void addTmpVolumeMapping(@NotNull String localPath, @NotNull String localTmpPath, final Project project) throws IOException {
    String remote = myDockerInputParameters.myPathMappingSettings.convertToRemote(localPath);
    String tmpPath = DockerUtil.toUnixPath(FileUtil.toSystemIndependentName(localTmpPath));
    myContainerData.myVolumesBuilder.addBoundVolume(remote, tmpPath, false);
  }

  public NodeJSDockerRunner withRemoteInterpreter(@NotNull String path) {
    myRemoteInterpreter = path;
    return this;
  }

  public DockerExecProcess execute(@NotNull GeneralCommandLine commandLine, List<Integer> ports) throws RemoteSdkException {
    // Container-settings volumes are added here before the config is built; the later
    // addVolumeMapping calls for the same bindings are skipped by containsBinding.
    myContainerData.myVolumesBuilder.addBoundVolumes(myDockerInputParameters.myContainerSettings.getVolumeBindings());
    final DockerAgentDeploymentConfigImpl config = new DockerAgentDeploymentConfigImpl(myContainerData.myImageName, myContainerData.myVolumesBuilder.build());
    prepareCreateContainerCommandFromCommandLine(config, commandLine);
    final List<DockerPortBinding> portBindings = new ArrayList<DockerPortBinding>();
    prepareCreateContainerCommandFromContainerSettings(config, portBindings);
    // With publish-all enabled no explicit bindings are set; otherwise port configuration is added
    // only when at least one requested or configured port exists.
    if (!myDockerInputParameters.myContainerSettings.isPublishAllPorts()) {
      if (!ports.isEmpty() || !portBindings.isEmpty()) {
        addPortsMappings(config, ports, portBindings);
      }
    }
    try {
      RemoteDockerRuntime dockerRuntime = myDockerInputParameters.myDockerRuntime;
      return DockerExecProcess.Factory.startProcessWithRemove(dockerRuntime, config);
    }
    catch (WrappedNotFoundException e) {
      throw DockerUtil.propagateNotFoundException(e, myContainerData.myImageName);
    }
    catch (WrappedInternalServerErrorException e) {
      throw DockerUtil.propagateInternalServerErrorException(e);
    }
    catch (ServerRuntimeException | IOException e) {
      throw DockerUtil.propagateRemoteSdkException(e);
    }
  }

  /**
   * Merges identity mappings for the requested ports into the bindings taken from container
   * settings, then sets both published bindings and exposed ports from the combined list.
   */
  private static void addPortsMappings(@NotNull DockerAgentDeploymentConfigImpl config,
                                       @NotNull List<Integer> ports,
                                       List<DockerPortBinding> portBindings) {
    // each requested port is published on the same host port
    portBindings.addAll(ContainerUtil.map(ports, new Function<Integer, DockerPortBinding>() {
      @Override
      public DockerPortBinding fun(Integer port) {
        final DockerPortBindingImpl dockerPortBinding = new DockerPortBindingImpl();
        dockerPortBinding.setContainerPort(port);
        dockerPortBinding.setHostPort(port);
        return dockerPortBinding;
      }
    }));
    final PortsBuilder portsBuilder = PortsBuilder.builder();
    portsBuilder.addPortBindings(portBindings);
    config.withPortBindings(portsBuilder.buildPortBindings());
    config.withExposedPorts(portsBuilder.buildExposedPorts());
  }

  /**
   * Sets the working directory, the container command and the command-line environment from the
   * local command line.
   */
  private void prepareCreateContainerCommandFromCommandLine(@NotNull DockerAgentDeploymentConfigImpl config, @NotNull GeneralCommandLine commandLine) {
    File directory = commandLine.getWorkDirectory();
    if (directory != null) {
      config.withWorkingDir(DockerUtil.toUnixPath(directory.getPath()));
    }

    final List<String> cmd = new ArrayList<String>();
    // Without a remote interpreter the command is the SDK interpreter path followed by the
    // parameters, e.g. [interpreter, app.js]; with one it is [/bin/sh, script, app.js].
    if (myRemoteInterpreter == null) {
      cmd.add(myDockerInputParameters.mySdkAdditionalData.getInterpreterPath());
    }
    else {
      cmd.add("/bin/sh");
      cmd.add(myRemoteInterpreter);
    }
    cmd.addAll(commandLine.getParametersList().getList());
    config.withCommand(ArrayUtil.toStringArray(cmd));

    // JETBRAINS_REMOTE_RUN=1 is added to every run so the launched process can tell it runs
    // remotely.
    myContainerData.myEnvironmentBuilder.addEnvs(commandLine.getEnvironment()).addEnv("JETBRAINS_REMOTE_RUN", "1");
  }

  /**
   * Applies container settings: environment variables, ports, network, links, extra hosts and
   * volumes; configured port bindings are appended to the caller's list for execute to publish.
   */
  private void prepareCreateContainerCommandFromContainerSettings(@NotNull DockerAgentDeploymentConfigImpl config,
                                                                  List<DockerPortBinding> ports) {
    // Environment from settings is added after the command-line environment, and the config is
    // built here, so any env added to the builder later in this run would not reach the config.
    myContainerData.myEnvironmentBuilder.addEnvs(myDockerInputParameters.myContainerSettings.getEnvVars());
    config.withEnvs(myContainerData.myEnvironmentBuilder.withPassParentEnvironment(true).buildEnvs());
    if (myDockerInputParameters.myContainerSettings.isPublishAllPorts()) {
      config.withPublishAllPorts(true);
    }
    else {
      ports.addAll(myDockerInputParameters.myContainerSettings.getPortBindings());
    }
    // Disabling the network takes precedence; a network mode is applied only when it is non-empty
    // and networking is enabled.
    if (myDockerInputParameters.myContainerSettings.isNetworkDisabled()) {
      config.withNetworkDisabled(true);
    }
    else if (StringUtil.isNotEmpty(myDockerInputParameters.myContainerSettings.getNetworkMode())) {
      config.withNetworkMode(myDockerInputParameters.myContainerSettings.getNetworkMode());
    }
    config.withLinks(myDockerInputParameters.myContainerSettings.getLinks());
    config.withExtraHosts(ExtraHostsBuilder.builder().addExtraHosts(myDockerInputParameters.myContainerSettings.getExtraHosts()).build());

    for (final DockerVolumeBindingImpl binding : myDockerInputParameters.myContainerSettings.getVolumeBindings()) {
      addVolumeMapping(binding);
    }
  }

  /**
   * Mutable holder for image name, volumes and environment, shared across the runner's setup calls
   * and execute.
   */
  private static class ContainerData {

    private String myImageName;
    private final VolumesBuilder myVolumesBuilder = VolumesBuilder.builder();
    private final EnvsBuilder myEnvironmentBuilder = EnvsBuilder.builder();

    public ContainerData() {
    }
  }


  /**
   * Immutable inputs resolved once from the project, run configuration and Docker credentials.
   */
  static class DockerInputParameters {
    @NotNull final RemoteSdkAdditionalData mySdkAdditionalData;
    @NotNull final DockerContainerSettings myContainerSettings;
    @NotNull final RemoteDockerRuntime myDockerRuntime;
    @NotNull final String myDockerHost;
    @NotNull final PathMappingSettings myPathMappingSettings;
    @NotNull final Project myProject;
    @NotNull final VolumesBuilder myVolumesBuilder;

    public DockerInputParameters(@NotNull Project project, @NotNull NodeJsRunConfiguration configuration, @NotNull DockerCredentialsHolder credentials)
      throws ExecutionException {
      myProject = project;
      String rawExePath = configuration.getRawExePath();
      NodeJSRemoteInterpreterManager manager = NodeJSRemoteInterpreterManager.getInstance();
      assert manager != null;
      mySdkAdditionalData = manager.getRemoteSdkAdditionalData(project, rawExePath);

      // When the configuration carries no container settings, a default settings object with
      // version 1 is used, so later reads never see null.
      DockerContainerSettings containerSettings = configuration.getCopyableUserData(DockerContainerSettings.KEY);
      if (containerSettings == null) {
        containerSettings = new DockerContainerSettings();
        containerSettings.setVersion(1);
      }
      myContainerSettings = containerSettings;


      DockerCloudConfiguration account = NodeJSDockerUtil.getAccount(credentials);
      myDockerHost = DockerUtil.getDockerHost(account);
      // A blank Docker host stops the run with an ExecutionException before any runtime is
      // created.
      if (StringUtil.isEmptyOrSpaces(myDockerHost)) {
        throw new ExecutionException("Docker API URL is not specified.");
      }
      try {
        myDockerRuntime = RemoteDockerRuntime.create(account, myProject);
      }
      catch (final ServerRuntimeException e) {
        throw new ExecutionException(e);
      }
      myPathMappingSettings = manager.setupMappings(project, mySdkAdditionalData);
      myVolumesBuilder = VolumesBuilder.builder();
      // Volumes here keep the raw host paths from settings, without the convertToDockerPath
      // normalization the runner applies.
      for (final DockerVolumeBindingImpl binding : myContainerSettings.getVolumeBindings()) {
        myVolumesBuilder.addBoundVolume(binding.getContainerPath(), binding.getHostPath(), binding.isReadOnly());
      }
    }
  }
}
