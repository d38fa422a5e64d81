/*
 * Manages Node.js interpreters that run on remote hosts, keeping their SDK data in the
 * NodeRemoteInterpreters service and finding it by the id that
 * NodeJsRemoteInterpreter.getRemoteUrl returns. Lookups can also check that the web deployment or
 * SSH configuration an interpreter depends on still exists in the project. Run setups and target
 * environment types come from asking each NodeRemoteTargetRunSetupFactory extension in turn.
 * Creating and editing go through CreateRemoteNodeJSInterpreterDialog, and the results are written
 * back to the same service, which is the state these methods share. Versions are either parsed
 * from stored data or fetched by running the interpreter with "-v" over the remote connection.
 */
package com.jetbrains.nodejs.remote;

import com.intellij.execution.ExecutionBundle;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.target.TargetEnvironmentType;
import com.intellij.javascript.nodejs.execution.NodeTargetRunOptions;
import com.intellij.javascript.nodejs.interpreter.NodeTargetRunSetup;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.CredentialsTypeUtil;
import com.intellij.remote.PresentableId;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteMappingsManager;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remote.RemoteSdkProperties;
import com.intellij.remote.SshConfigCredentialsHolder;
import com.intellij.remote.WebDeploymentCredentialsHolder;
import com.intellij.remote.ext.CredentialsCase;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.text.SemVer;
import com.jetbrains.nodejs.NodeJSBundle;
import com.jetbrains.plugins.remotesdk.RemoteSdkUtil;
import com.jetbrains.plugins.remotesdk.SshConfigCredentialsType;
import com.jetbrains.plugins.remotesdk.WebDeploymentCredentialsType;
import com.jetbrains.plugins.remotesdk.ui.MappingsGatherer;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class NodeJSRemoteInterpreterManagerImpl extends NodeJSRemoteInterpreterManager {
  private static final Logger LOG = Logger.getInstance(NodeJSRemoteInterpreterManagerImpl.class);
  /**
   * Server key for the mappings gatherer and for the RemoteMappingsManager lookup in
   * setupMappings.
   */
  public static final String NODE_JS = "NodeJS";

  private static @NotNull NodeRemoteInterpreters getRemoteInterpreterService() {
    return NodeRemoteInterpreters.getInstance();
  }

  @Override
  public @NotNull NodeTargetRunSetup createTargetRunSetup(@NotNull Project project,
                                                          @NotNull NodeJsRemoteInterpreter interpreter,
                                                          @NotNull NodeTargetRunOptions options) throws ExecutionException {
    // The project is passed, so a deleted deployment or SSH configuration fails here with an
    // ExecutionException before any factory is asked.
    NodeJSRemoteSdkAdditionalData data = getRemoteSdkAdditionalData(project, interpreter);
    return createTargetRunSetup(interpreter, project, data, options);
  }

  @Override
  public @NotNull TargetEnvironmentType<?> getTargetEnvironmentType(@NotNull NodeJsRemoteInterpreter interpreter)
    throws IllegalStateException {
    // Unlike createTargetRunSetup, this uses the raw lookup without project checks, so only an
    // unknown interpreter id is reported.
    NodeJSRemoteSdkAdditionalData data = getRemoteSdkAdditionalDataImpl(interpreter.getRemoteUrl());
    if (data == null) {
      throw new IllegalStateException(NodeJSBundle.message("node.remote.interpreter_not_found.error.message", interpreter.getRemoteUrl()));
    }
    // The first factory that yields a non-null type wins, in extension list order; if none does,
    // an IllegalStateException names the interpreter.
    TargetEnvironmentType<?> environmentType = NodeRemoteTargetRunSetupFactory.EP_NAME
      .getExtensionList()
      .stream()
      .map(factory -> NodeRemoteTargetRunSetupFactoryKt.getTargetEnvironmentType(factory, data))
      .filter(Objects::nonNull)
      .findFirst()
      .orElseThrow(
        () -> new IllegalStateException(
          NodeJSBundle.message("node.remote.unsupported.configuration.error.message", interpreter.getRemoteUrl())));

    return environmentType;
  }

  private static @NotNull NodeTargetRunSetup createTargetRunSetup(@NotNull NodeJsRemoteInterpreter interpreter,
                                                                  @NotNull Project project,
                                                                  @NotNull NodeJSRemoteSdkAdditionalData data,
                                                                  @NotNull NodeTargetRunOptions options) throws ExecutionException {
    // Same first-non-null policy as getTargetEnvironmentType, but failure is an ExecutionException
    // so run callers can report it.
    for (NodeRemoteTargetRunSetupFactory<?> factory : NodeRemoteTargetRunSetupFactory.EP_NAME.getExtensionList()) {
      NodeTargetRunSetup setup = NodeRemoteTargetRunSetupFactoryKt.createTargetRunSetup(factory, project, data, options);
      if (setup != null) {
        return setup;
      }
    }

    throw new ExecutionException(NodeJSBundle.message("node.remote.unsupported.configuration.error.message", interpreter.getRemoteUrl()));
  }

  @Override
  public @Nullable String createRemoteInterpreter(@NotNull final Project project) {
    CreateRemoteNodeJSInterpreterDialog dialog = new CreateRemoteNodeJSInterpreterDialog(project);
    dialog.setExistingSdks(getRemoteInterpreters());
    // On cancel nothing is stored and null is returned; on OK the new data is stored and its SDK
    // id becomes the key that later lookups match.
    if (dialog.showAndGet()) {
      NodeJSRemoteSdkAdditionalData data = dialog.getData();
      getRemoteInterpreterService().add(data);
      return data.getSdkId();
    }
    return null;
  }

  @Override
  public @NotNull List<NodeJsRemoteInterpreter> getRemoteInterpreters() {
    List<NodeJSRemoteSdkAdditionalData> interpreters = getRemoteInterpreterService().getInterpreters();
    // No wrappers are built when nothing is stored.
    if (interpreters.isEmpty()) {
      return Collections.emptyList();
    }

    List<NodeJsRemoteInterpreter> remoteInterpreters = new ArrayList<>();

    for (NodeJSRemoteSdkAdditionalData remoteInterpreter : interpreters) {
      // Each wrapper carries only the SDK id, which every other method resolves back to stored
      // data through getRemoteSdkAdditionalDataImpl.
      remoteInterpreters.add(new NodeJsRemoteInterpreter(remoteInterpreter.getSdkId()));
    }

    return remoteInterpreters;
  }

  @Override
  public @Nullable SemVer getNodeVersionCached(@NotNull NodeJsRemoteInterpreter interpreter) {
    try {
      // A null project skips the deployment and SSH checks, so a stored version is still returned
      // after such a configuration is removed; an unknown id gives null.
      NodeJSRemoteSdkAdditionalData data = getRemoteSdkAdditionalData(null, interpreter);
      return SemVer.parseFromText(data.getVersionString());
    }
    catch (ExecutionException ignored) {
      return null;
    }
  }

  @Override
  public @Nullable SemVer getNodeVersion(@Nullable Project project, @NotNull RemoteCredentials credentials, @NotNull RemoteSdkProperties sdkProperties)
    throws RemoteSdkException {
    // Runs "<interpreter path> -v" on the remote side with the given credentials; a
    // RemoteSdkException from running it propagates to the caller.
    GeneralCommandLine cl = new GeneralCommandLine(sdkProperties.getInterpreterPath(), "-v");
    final ProcessOutput output = RemoteSdkUtil.getProcessOutput(project, credentials, cl);
    // A non-zero exit is logged with stderr and gives null instead of an exception.
    if (output.getExitCode() != 0) {
      LOG.info("Can not get node version for path: " + sdkProperties.getInterpreterPath() + ", process exit code = " + output.getExitCode() +
               "\n" + output.getStderr());
      return null;
    }
    // Example: stdout "v18.17.0\n" trims to "v18.17.0", the "v" is removed to give "18.17.0",
    // which is then parsed.
    String versionString = output.getStdout().trim();
    final String prefix = "v";
    versionString = StringUtil.trimStart(versionString, prefix);
    return SemVer.parseFromText(versionString);
  }

  @Override
  public @NotNull NodeJSRemoteSdkAdditionalData getRemoteSdkAdditionalData(@Nullable Project project, @NotNull NodeJsRemoteInterpreter interpreter) throws ExecutionException {
    String interpreterId = interpreter.getRemoteUrl();
    NodeJSRemoteSdkAdditionalData sdkAdditionalData = getRemoteSdkAdditionalDataImpl(interpreterId);
    if (sdkAdditionalData != null) {
      // Connection types are compared by identity with their singleton instances. With a null
      // project, or any other connection type, the data is returned unchecked.
      if (project != null && sdkAdditionalData.getRemoteConnectionType() == WebDeploymentCredentialsType.getInstance()) {
        return checkDeploymentExists(project, interpreterId, sdkAdditionalData);
      }
      else if (project != null && sdkAdditionalData.getRemoteConnectionType() == SshConfigCredentialsType.getInstance()) {
        return checkSshConfigExists(project, interpreterId, sdkAdditionalData);
      }
      return sdkAdditionalData;
    }
    throw remoteInterpreterNotFound(interpreterId);
  }

  private static @NotNull NodeJSRemoteSdkAdditionalData checkDeploymentExists(@Nullable Project project,
                                                                              @NotNull String interpreterId,
                                                                              @NotNull NodeJSRemoteSdkAdditionalData data)
    throws ExecutionException {
    // switchType runs the lambda only for web deployment credentials; for any other type the Ref
    // stays null and the method throws.
    Ref<WebDeploymentCredentialsHolder> webHolder = Ref.create();
    data.connectionCredentials().switchType(
      CredentialsCase
        .create(WebDeploymentCredentialsType.getInstance(), credentials -> webHolder.set(credentials)));

    if (!webHolder.isNull()) {
      String webServerConfigId = webHolder.get().getWebServerConfigId();
      // The stored web server config id must match one of the project's SFTP servers.
      // Objects.equals is used, so a null id matches only a config whose id is also null.
      List<WebServerConfig> sftpServerList = RemoteSdkUtil.getSftpServerList(project);
      for (WebServerConfig config : sftpServerList) {
        if (Objects.equals(config.getId(), webServerConfigId)) {
          return data;
        }
      }
    }
    throw new RemoteSdkException(NodeJSBundle.message("node.remote.no_deployment_configuration.error.message", interpreterId));
  }

  private static @NotNull NodeJSRemoteSdkAdditionalData checkSshConfigExists(@Nullable Project project, @NotNull String interpreterId,
                                                                             @NotNull NodeJSRemoteSdkAdditionalData data)
    throws ExecutionException {
    Ref<SshConfigCredentialsHolder> sshHolder = Ref.create();
    data.connectionCredentials().switchType(
      CredentialsCase
        .create(SshConfigCredentialsType.getInstance(), credentials -> sshHolder.set(credentials)));

    if (!sshHolder.isNull()) {
      PresentableId sshId = sshHolder.get().getSshId();
      // A missing SSH id, or one with a null inner id, counts as a missing configuration.
      if (sshId != null && sshId.getId() != null) {
        List<SshConfig> sshConfigs = RemoteSdkUtil.getSshConfigList(project);
        for (SshConfig config : sshConfigs) {
          if (sshId.getId().equals(config.getId())) {
            return data;
          }
        }
      }
    }
    throw new RemoteSdkException(NodeJSBundle.message("node.remote.no_ssh_configuration.dialog.error.message", interpreterId));
  }

  private static @Nullable NodeJSRemoteSdkAdditionalData getRemoteSdkAdditionalDataImpl(@NotNull String interpreterId) {
    // Both sides are normalized to forward slashes, so an id stored as "a\b" matches a request for
    // "a/b".
    final String systemIndependentId = FileUtil.toSystemIndependentName(interpreterId);
    List<NodeJSRemoteSdkAdditionalData> interpreters = getRemoteInterpreterService().getInterpreters();
    for (NodeJSRemoteSdkAdditionalData additionalData : interpreters) {
      if (StringUtil.equals(FileUtil.toSystemIndependentName(additionalData.getSdkId()), systemIndependentId)) {
        return additionalData;
      }
      // The outdated id is also accepted, so an interpreter can still be found by that form of its
      // id.
      String id = additionalData.getOutdatedSdkId();
      if (id != null && StringUtil.equals(FileUtil.toSystemIndependentName(id), systemIndependentId)) {
        return additionalData;
      }
    }
    // The first match in stored order wins; null means not found, and callers turn that into their
    // own exception or null result.
    return null;
  }

  private static @NotNull RemoteSdkException remoteInterpreterNotFound(@NotNull String interpreterId) {
    return new RemoteSdkException(NodeJSBundle.message("node.remote.interpreter_not_found.error.message", interpreterId));
  }

  @Override
  public @NotNull PathMappingSettings setupMappings(@NotNull Project project, @NotNull NodeJSRemoteSdkAdditionalData data) {
    // Disabled mappings are left out and user-defined ones are included.
    List<PathMappingSettings.PathMapping> mappings = new MappingsGatherer(project, data, NODE_JS).addDisabled(false).addUserDefined(true).assemble();

    final String outdatedSdkId = data.getOutdatedSdkId();
    if (outdatedSdkId != null) {
      // The server key is the outdated id with the interpreter path trimmed from its end; for
      // example "A/usr/bin/node" with path "/usr/bin/node" gives "A".
      final RemoteMappingsManager.Mappings settings = RemoteMappingsManager
        .getInstance(project).getForServer(NODE_JS, StringUtil.trimEnd(outdatedSdkId, data.getInterpreterPath()));
      if (settings != null) {
        // The extra mappings are appended to a new list, so the list returned by the gatherer is
        // not modified.
        mappings = new ArrayList<>(mappings);
        mappings.addAll(settings.getSettings());
      }
    }

    return new PathMappingSettings(mappings);
  }

  @Override
  public void deleteRemoteInterpreter(@NotNull NodeJsRemoteInterpreter interpreter) {
    // Deletes by SDK id; other stored interpreters are untouched.
    getRemoteInterpreterService().delete(interpreter.getRemoteUrl());
  }

  @Override
  public @Nullable NodeJsRemoteInterpreter editRemoteInterpreter(@NotNull Project project,
                                                                 @NotNull NodeJsRemoteInterpreter interpreter) {
    // The interpreter being edited is removed from the list given to the dialog as existing SDKs.
    List<NodeJsRemoteInterpreter> remoteInterpreters = getRemoteInterpreters();
    remoteInterpreters.remove(interpreter);
    NodeJSRemoteSdkAdditionalData data = getRemoteSdkAdditionalDataImpl(interpreter.getRemoteUrl());
    if (data == null) return null;

    CredentialsType<?> type = data.connectionCredentials().getRemoteConnectionType();
    // Credentials whose type is not supported for Node.js cannot be edited; an error dialog is
    // shown and null returned.
    if (!CredentialsTypeUtil.isCredentialsTypeSupportedForLanguage(type,
                                                                   NodeJSCredentialsContribution.class)) {
      Messages.showErrorDialog(project,
                               ExecutionBundle
                                 .message("remote.interpreter.cannot.load.interpreter.message",
                                          type.getName()),
                               ExecutionBundle
                                 .message("remote.interpreter.cannot.load.interpreter.title"));
      return null;
    }

    CreateRemoteNodeJSInterpreterDialog dialog = new CreateRemoteNodeJSInterpreterDialog(project);
    dialog.setExistingSdks(remoteInterpreters);
    // When reset fails, the dialog is never shown, so it is disposed here.
    if (dialog.reset(data)) {
      if (dialog.showAndGet()) {
        NodeJSRemoteSdkAdditionalData remoteSdkData = dialog.getData();
        // The old entry is deleted before the edited one is added, and the result is wrapped by
        // the new SDK id, which may differ from the old one.
        getRemoteInterpreterService().delete(data.getSdkId());
        getRemoteInterpreterService().add(remoteSdkData);
        return new NodeJsRemoteInterpreter(remoteSdkData.getSdkId());
      }
    }
    else {
      Disposer.dispose(dialog.getDisposable());
    }
    return null;
  }

  @Override
  public void loadFullyCredentials(@NotNull NodeJSRemoteSdkAdditionalData data) {
    // Loads the credentials without a project.
    RemoteSdkUtil.fullyLoadCredentials(data, null);
  }
}
