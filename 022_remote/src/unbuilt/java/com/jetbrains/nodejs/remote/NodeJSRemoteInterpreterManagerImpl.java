/*
 * Manages remote Node.js interpreters whose settings live as NodeJSRemoteSdkAdditionalData records
 * in a shared application service. Every lookup finds a record by id, matching either its current
 * or its outdated id after slash normalization. The record found then feeds credential resolution,
 * version checks, path mappings and file transfer. When a project is given, records that point at
 * a web deployment or an SSH configuration are first checked against that project's lists. Remote
 * runs go over SSH, with local port tunnels opened once the process starts and removed before it
 * terminates; create and edit go through a dialog and write back to the service.
 */
package com.jetbrains.nodejs.remote;

import com.google.common.base.Function;
import com.intellij.execution.ExecutionBundle;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.idea.RareLogger;
import com.intellij.javascript.nodejs.NodeFileTransfer;
import com.intellij.javascript.nodejs.NodeUIUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJSRemoteInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJSRemoteSdkAdditionalData;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJSRemoteSdkCredentials;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.help.HelpManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.CredentialsTypeUtil;
import com.intellij.remote.PresentableId;
import com.intellij.remote.RemoteConnectionCredentialsWrapper;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteMappingsManager;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkCredentialsProducer;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remote.SshConfigCredentialsHolder;
import com.intellij.remote.WebDeploymentCredentialsHolder;
import com.intellij.remote.ext.CredentialsCase;
import com.intellij.remote.ext.PathsBrowserDialogProvider;
import com.intellij.ssh.ConnectionBuilder;
import com.intellij.ssh.DialogSshSudoPasswordStringProvider;
import com.intellij.ssh.RemoteCredentialsUtil;
import com.intellij.ssh.SshSession;
import com.intellij.ssh.SshTransportException;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.process.SshExecProcess;
import com.intellij.util.Consumer;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.plugins.remotesdk.RemoteSdkCredentialsProducerImpl;
import com.jetbrains.plugins.remotesdk.RemoteSdkUtil;
import com.jetbrains.plugins.remotesdk.SshConfigCredentialsType;
import com.jetbrains.plugins.remotesdk.SshCredentialsUtil;
import com.jetbrains.plugins.remotesdk.WebDeploymentCredentialsType;
import com.jetbrains.plugins.remotesdk.ui.MappingsGatherer;
import com.jetbrains.plugins.remotesdk.ui.RemoteMappingsField;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JEditorPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class NodeJSRemoteInterpreterManagerImpl extends NodeJSRemoteInterpreterManager {
  /**
   * Logs info-level messages for failed version probes and port forwarding errors.
   */
  private static final Logger LOG = RareLogger.wrap(Logger.getInstance(NodeJSRemoteInterpreterManagerImpl.class), false);

  /**
   * Fetches the application service that stores the interpreter records; callers dereference the
   * result at once, so an unregistered service fails here or right after.
   */
  @NotNull
  private static NodeRemoteInterpreters getRemoteInterpreterService() {
    NodeRemoteInterpreters remoteInterpreters = ServiceManager.getService(NodeRemoteInterpreters.class);
    assert remoteInterpreters != null;
    return remoteInterpreters;
  }

  /**
   * Builds a new producer around the given transformer and connection wrapper on every call;
   * nothing is cached.
   */
  @Override
  public RemoteSdkCredentialsProducer<NodeJSRemoteSdkCredentials> getRemoteSdkCredentialsProducer(
    final Function<RemoteCredentials, NodeJSRemoteSdkCredentials> credentialsTransformer,
    final RemoteConnectionCredentialsWrapper connectionWrapper) {
    return new RemoteSdkCredentialsProducerImpl<NodeJSRemoteSdkCredentials>(credentialsTransformer, connectionWrapper, true);
  }

  /**
   * The dialog receives the ids already stored. On OK the new record is added to the service and
   * its id returned; on cancel nothing is stored and null is returned.
   */
  @Nullable
  @Override
  public String createRemoteInterpreter(Project project) {
    CreateRemoteNodeJSInterpreterDialog dialog = new CreateRemoteNodeJSInterpreterDialog(project);
    dialog.setExistingSdks(getRemoteInterpreters());

    if (dialog.showAndGet()) {
      NodeJSRemoteSdkAdditionalData data = dialog.getData();
      getRemoteInterpreterService().add(data);
      return data.getSdkId();
    }
    return null;
  }

  /**
   * Returns ids in the service's order. With no records the result is the immutable empty list;
   * otherwise it is a fresh ArrayList that callers such as editRemoteInterpreter may modify.
   */
  @Override
  public List<String> getRemoteInterpreters() {
    List<NodeJSRemoteSdkAdditionalData> interpreters = getRemoteInterpreterService().getInterpreters();
    if (interpreters.isEmpty()) {
      return Collections.emptyList();
    }

    List<String> result = new ArrayList<>();
    for (NodeJSRemoteSdkAdditionalData interpreter : interpreters) {
      result.add(interpreter.getSdkId());
    }
    return result;
  }

  /**
   * Reads the version string saved in the record instead of running node. The null project skips
   * the deployment and SSH config checks, and an unknown id yields null. The result can also be
   * null when parseFromText cannot parse the stored string.
   */
  @Nullable
  @Override
  public SemVer getNodeVersionCached(@NotNull NodeJsRemoteInterpreter interpreter) {
    try {
      NodeJSRemoteSdkAdditionalData remoteSdkAdditionalData = getRemoteSdkAdditionalData(null, interpreter.getRemoteUrl());
      return SemVer.parseFromText(remoteSdkAdditionalData.getVersionString());
    }
    catch (ExecutionException e) {
      return null;
    }
  }

  /**
   * Runs "<interpreterPath> -v" through the remote credentials and parses its stdout; a nonzero
   * exit is logged with stderr and gives null.
   */
  @Nullable
  @Override
  public SemVer getNodeVersion(@Nullable Project project, @NotNull NodeJSRemoteSdkCredentials credentials) throws RemoteSdkException {
    GeneralCommandLine commandLine = new GeneralCommandLine(credentials.getInterpreterPath(), "-v");
    ProcessOutput processOutput = RemoteSdkUtil.getProcessOutput(project, credentials, commandLine);

    if (processOutput.getExitCode() != 0) {
      LOG.info("Can not get node version for path: " + credentials.getInterpreterPath() +
               ", process exit code = " + processOutput.getExitCode() + "\n" + processOutput.getStderr());
      return null;
    }
    String output = processOutput.getStdout().trim();
    // Node prints a leading "v": output "v12.3.1\n" is trimmed to "v12.3.1", then stripped to
    // "12.3.1" before parsing.
    return SemVer.parseFromText(StringUtil.trimStart(output, "v"));
  }

  /**
   * An unknown interpreter id gives false rather than an exception.
   */
  @Override
  public boolean producesSshSdkCredentials(@NotNull NodeJsRemoteInterpreter interpreter) {
    final NodeJSRemoteSdkAdditionalData data = getRemoteSdkAdditionalDataImpl(interpreter.getRemoteUrl());
    if (data == null) return false;
    return SshCredentialsUtil.producesSshSdkCredentials(data);
  }

  /**
   * The interpreter's remote URL serves as the record id. A missing record and any
   * ExecutionException while resolving credentials both surface as RemoteSdkException, with the
   * original message kept.
   */
  @NotNull
  @Override
  public NodeJSRemoteSdkCredentials getCredentialsByInterpreter(@NotNull NodeJsRemoteInterpreter interpreter)
    throws RemoteSdkException, InterruptedException {

    NodeJSRemoteSdkAdditionalData remoteSdkAdditionalData = getRemoteSdkAdditionalDataImpl(interpreter.getRemoteUrl());
    if (remoteSdkAdditionalData == null) {
      throw remoteInterpreterNotFound(interpreter);
    }
    try {
      return remoteSdkAdditionalData.getRemoteSdkCredentials();
    }
    catch (ExecutionException e) {
      throw new RemoteSdkException(e.getMessage(), e);
    }
  }

  /**
   * Throws for an unknown id. With a non-null project, a record of web deployment or SSH config
   * type is returned only if the configuration it names still exists in that project; any other
   * type is returned unchecked.
   */
  @NotNull
  @Override
  public NodeJSRemoteSdkAdditionalData getRemoteSdkAdditionalData(@Nullable Project project, @NotNull String interpreterId)
    throws ExecutionException {
    NodeJSRemoteSdkAdditionalData data = getRemoteSdkAdditionalDataImpl(interpreterId);
    if (data == null) {
      throw remoteInterpreterNotFound(interpreterId);
    }
    if (project != null && data.getRemoteConnectionType() == WebDeploymentCredentialsType.getInstance()) {
      return checkDeploymentExists(project, interpreterId, data);
    }
    if (project != null && data.getRemoteConnectionType() == SshConfigCredentialsType.getInstance()) {
      return checkSshConfigExists(project, interpreterId, data);
    }
    return data;
  }

  /**
   * switchType runs the lambda only when the credentials are of web deployment type, so for any
   * other type the ref stays null and the method throws. The record is returned once its web
   * server config id matches one of the project's SFTP servers; Comparing.equal also copes with a
   * null id.
   */
  @NotNull
  private static NodeJSRemoteSdkAdditionalData checkDeploymentExists(@Nullable final Project project,
                                                                     @NotNull final String interpreterId,
                                                                     @NotNull final NodeJSRemoteSdkAdditionalData data)
    throws ExecutionException {

    final Ref<WebDeploymentCredentialsHolder> credentialsRef = Ref.create();
    data.connectionCredentials().switchType(CredentialsCase.create(WebDeploymentCredentialsType.getInstance(),
                                                                   credentials -> credentialsRef.set(credentials)));

    if (!credentialsRef.isNull()) {
      String deploymentConfigurationId = credentialsRef.get().getWebServerConfigId();
      for (WebServerConfig config : RemoteSdkUtil.getSftpServerList(project)) {
        if (Comparing.equal(config.getId(), deploymentConfigurationId)) {
          return data;
        }
      }
    }

    throw new RemoteSdkException("There is no deployment configuration for remote interpreter " + interpreterId);
  }

  /**
   * Same check for SSH config credentials: the saved SSH id must match the id of one of the
   * project's SSH configs. A null PresentableId or a null id inside it always ends in the
   * exception.
   */
  @NotNull
  private static NodeJSRemoteSdkAdditionalData checkSshConfigExists(@Nullable final Project project,
                                                                    @NotNull final String interpreterId,
                                                                    @NotNull final NodeJSRemoteSdkAdditionalData data)
    throws ExecutionException {
    final Ref<SshConfigCredentialsHolder> credentialsRef = Ref.create();
    data.connectionCredentials().switchType(CredentialsCase.create(SshConfigCredentialsType.getInstance(), creds -> credentialsRef.set(creds)));

    if (!credentialsRef.isNull()) {
      PresentableId deploymentConfigurationId = credentialsRef.get().getSshId();
      if (deploymentConfigurationId != null && deploymentConfigurationId.getId() != null) {
        for (SshConfig config : RemoteSdkUtil.getSshConfigList(project)) {
          if (deploymentConfigurationId.getId().equals(config.getId())) {
            return data;
          }
        }
      }
    }

    throw new RemoteSdkException("There is no SSH configuration for remote interpreter " + interpreterId);
  }

  /**
   * Both sides go through toSystemIndependentName, which turns backslashes into forward slashes,
   * so a requested "a\b" matches a stored "a/b". Records are scanned in service order and the
   * first hit wins. Within each record the current id is tried before the outdated one, so ids
   * saved in an older form still resolve. Returns null when nothing matches.
   */
  @Nullable
  private static NodeJSRemoteSdkAdditionalData getRemoteSdkAdditionalDataImpl(@NotNull String interpreterId) {
    String interpreterId2 = FileUtil.toSystemIndependentName(interpreterId);
    for (NodeJSRemoteSdkAdditionalData data : getRemoteInterpreterService().getInterpreters()) {
      if (StringUtil.equals(FileUtil.toSystemIndependentName(data.getSdkId()), interpreterId2)) {
        return data;
      }
      String outdatedSdkId = data.getOutdatedSdkId();
      if (outdatedSdkId != null && StringUtil.equals(FileUtil.toSystemIndependentName(outdatedSdkId), interpreterId2)) {
        return data;
      }
    }
    return null;
  }

  @NotNull
  @Override
  public OSProcessHandler createProcessHandler(@NotNull final Project project,
                                               @NotNull GeneralCommandLine commandLine,
                                               @NotNull NodeJsRemoteInterpreter interpreter,
                                               @NotNull final List<Integer> ports) throws InterruptedException, RemoteSdkException {
    final NodeJSRemoteSdkCredentials credentials = getCredentialsByInterpreter(interpreter);
    final ConnectionBuilder connectionBuilder = RemoteCredentialsUtil.connectionBuilder(credentials, project);
    // The remote command runs with a pseudo-terminal allocated.
    com.intellij.ssh.ProcessBuilder ssh = RemoteCredentialsUtil.processBuilder(connectionBuilder, commandLine)
      .withAllocatePty(true);

    // Sudo is used only when this registry flag is on (default off); the sudo password is obtained
    // through a dialog provider bound to these credentials.
    if (Registry.is("nodejs.run.remote.interpreter.with.sudo", false)) {
      ssh = ssh.withSudo(true, new DialogSshSudoPasswordStringProvider(credentials));
    }

    final SshExecProcess sshExecProcess = ssh.start(60);
    // Tunnels are added to and removed from this same session, the one carrying the remote
    // process.
    final SshSession runProcessSession = sshExecProcess.getSession();

    KillableColoredProcessHandler processHandler = new KillableColoredProcessHandler(sshExecProcess, commandLine.getCommandLineString());
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void startNotified(@NotNull ProcessEvent event) {
        try {
          for (int port : ports) {
            runProcessSession.addLocalTunnel(port, "localhost", port);
          }
        }
        catch (SshTransportException e) {
          String msg = "Unable to forward port: " + e.getMessage();
          NodeUIUtil.balloonInfo(project, msg, null, MessageType.WARNING);
          LOG.info(msg, e);

          processHandler.killProcess();
        }
      }

      @Override
      public void processWillTerminate(@NotNull ProcessEvent event, boolean willBeDestroyed) {
        try {
          for (int port : ports) {
            runProcessSession.removeLocalTunnel(port);
          }
        }
        catch (SshTransportException e) {
          String msg = "Unable to remove port forwarding: " + e.getMessage();
          NodeUIUtil.balloonInfo(project, msg, null, MessageType.WARNING);
          LOG.info(msg, e);
        }
      }
    });
    return processHandler;
  }

  /**
   * Both overloads build the same not-found message from the interpreter id; the first takes the
   * id from the remote URL.
   */
  @NotNull
  private static RemoteSdkException remoteInterpreterNotFound(@NotNull NodeJsRemoteInterpreter interpreter) {
    return remoteInterpreterNotFound(interpreter.getRemoteUrl());
  }

  @NotNull
  private static RemoteSdkException remoteInterpreterNotFound(@NotNull String interpreterId) {
    return new RemoteSdkException("Remote interpreter " + interpreterId + " is not found.");
  }

  /**
   * Server kind key under which Node.js path mappings are stored and looked up, both here and in
   * the mappings field.
   */
  public static final String NODE_JS = "NodeJS";

  @NotNull
  @Override
  public PathMappingSettings setupMappings(@NotNull Project project, @NotNull RemoteSdkAdditionalData data) {
    List<PathMappingSettings.PathMapping> mappingList = new MappingsGatherer(project, data, NODE_JS)
      .addDisabled(false)
      .addUserDefined(true)
      .assemble();

    if (data instanceof NodeJSRemoteSdkAdditionalData) {
      String outdatedSdkId = ((NodeJSRemoteSdkAdditionalData)data).getOutdatedSdkId();
      if (outdatedSdkId != null) {
        RemoteMappingsManager.Mappings mappingsForServer = RemoteMappingsManager.getInstance(project).getForServer(NODE_JS, StringUtil.trimEnd(
          outdatedSdkId, data.getInterpreterPath()));
        if (mappingsForServer != null) {
          // Copies before appending so the list that assemble returned is never changed.
          mappingList = new ArrayList<>(mappingList);
          mappingList.addAll(mappingsForServer.getSettings());
        }
      }
    }

    return new PathMappingSettings(mappingList);
  }

  /**
   * True for SSH-based credential types; getFileTransfer passes the negation as its last argument.
   */
  private static boolean notMappedInternally(@NotNull RemoteSdkAdditionalData data) {
    return RemoteSdkUtil.sshCredentialsTypes.contains(data.getRemoteConnectionType());
  }
  
  /**
   * Combines the project mappings with a helpers transfer config built from the record's
   * credentials. An InterruptedException while loading those credentials is rethrown as
   * ExecutionException.
   */
  @NotNull
  @Override
  public NodeFileTransfer getFileTransfer(@NotNull Project project, @NotNull RemoteSdkAdditionalData data) throws ExecutionException {
    try {
      final PathMappingSettings mappingSettings = setupMappings(project, data);
      return new NodeRemoteTransferImpl(project,
                                        null,
                                        RemoteSdkUtil.newHelpersTransferConfigFromRemoteCredentials(data.getRemoteSdkCredentials(project, false)),
                                        mappingSettings,
                                        !notMappedInternally(data)
      );
    }
    catch (InterruptedException e) {
      throw new ExecutionException(e);
    }
  }

  /**
   * Removal is handled entirely by the service, keyed by id.
   */
  @Override
  public void deleteRemoteInterpreter(String sdkId) {
    getRemoteInterpreterService().delete(sdkId);
  }

  /**
   * The edited id is taken out of the existing list so the dialog does not count the interpreter
   * being edited. Returns null when the id is unknown, when its credential type is not supported
   * for Node.js (after an error dialog), or when the dialog is not confirmed.
   */
  @Override
  public String editRemoteInterpreter(Project project, String sdkId) {
    List<String> existingSdks = getRemoteInterpreters();
    existingSdks.remove(sdkId);

    NodeJSRemoteSdkAdditionalData oldAdditionalData = getRemoteSdkAdditionalDataImpl(sdkId);
    if (oldAdditionalData == null) return null;
    CredentialsType type = oldAdditionalData.connectionCredentials().getRemoteConnectionType();
    if (!CredentialsTypeUtil.isCredentialsTypeSupportedForLanguage(type, NodeJSCredentialsContribution.class)) {
      Messages.showErrorDialog(project, ExecutionBundle.message("remote.interpreter.cannot.load.interpreter.message", type.getName()),
                               ExecutionBundle.message("remote.interpreter.cannot.load.interpreter.title"));
      return null;
    }

    CreateRemoteNodeJSInterpreterDialog dialog = new CreateRemoteNodeJSInterpreterDialog(project);
    dialog.setExistingSdks(existingSdks);
    // When reset fails the dialog is never shown, so its disposable is released here instead.
    if (dialog.reset(oldAdditionalData)) {
      if (dialog.showAndGet()) {
        NodeJSRemoteSdkAdditionalData data = dialog.getData();
        // The old record is deleted by its own id before the new one is added, so an edit that
        // keeps the same id leaves one record under it.
        getRemoteInterpreterService().delete(oldAdditionalData.getSdkId());
        getRemoteInterpreterService().add(data);
        return data.getSdkId();
      }
    }
    else {
      Disposer.dispose(dialog.getDisposable());
    }
    return null;
  }

  /**
   * Returns the mappings text field together with an updater that the caller runs whenever the
   * selected interpreter changes.
   */
  @Override
  public Pair<TextFieldWithBrowseButton, Consumer<NodeJsInterpreter>> createRemoteMappingsField(@NotNull Project project,
                                                                                                @NotNull Disposable disposable,
                                                                                                @NotNull Consumer<String> errorConsumer) {
    RemoteMappingsField field = new RemoteMappingsField (project, NODE_JS, errorConsumer, disposable) {
      @NotNull
      @Override
      public JComponent getDescriptionComponent(@NotNull String serverId) {
        // getRGB yields ARGB; an opaque gray 0x808080 prints as "ff808080", and substring(2) drops
        // the alpha byte to leave "808080" for the CSS color.
        final String hintText = "<a href=\"#\">Path mappings</a> <font style=\"color:#" +
                                Integer.toHexString(UIUtil.getInactiveTextColor().getRGB()).substring(2) + "\">" +
                                "for Run/Debug Configurations on " + serverId + "</font>";

        // Clicking the "Path mappings" link opens the "remote.mappings" help topic.
        JEditorPane pane = SwingHelper.createHtmlLabel(hintText, null, e -> HelpManager.getInstance().invokeHelp("remote.mappings"));
        assert pane != null;
        return pane;
      }
    };

    // A non-remote interpreter, or a credential type with no paths browser, hides and clears the
    // field. Otherwise the field switches to the record's server id. Because a project is passed,
    // a missing deployment or SSH config also lands in the catch: the message goes to
    // errorConsumer and the field keeps its state.
    Consumer<NodeJsInterpreter> updater = interpreter -> {
      NodeJsRemoteInterpreter selected = NodeJsRemoteInterpreter.tryCast(interpreter);
      if (selected == null) {
        field.clearAndHide();
        return;
      }

      try {
        RemoteSdkAdditionalData sdkAdditionalData = getRemoteSdkAdditionalData(project, selected.getRemoteUrl());
        CredentialsType type = sdkAdditionalData.getRemoteConnectionType();
        if (!(type instanceof PathsBrowserDialogProvider)) {
          field.clearAndHide();
          return;
        }

        if (sdkAdditionalData.connectionCredentials() != null) {
          field.updateServerId(sdkAdditionalData.connectionCredentials().getId(), sdkAdditionalData);
        }
      }
      catch (ExecutionException e) {
        errorConsumer.consume(e.getMessage());
      }
    };

    return Pair.create(field.getField(), updater);
  }

  /**
   * Loads the record's credentials in full through the remote SDK helper, passing no extra
   * argument.
   */
  @Override
  public void loadFullyCredentials(@NotNull NodeJSRemoteSdkAdditionalData data) {
    RemoteSdkUtil.fullyLoadCredentials(data, null);
  }

}
