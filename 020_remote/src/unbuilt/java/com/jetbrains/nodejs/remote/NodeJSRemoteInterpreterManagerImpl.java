/*
 * Manages remote Node.js interpreters kept in a RemoteInterpreters store: it looks them up by id,
 * creates and edits them through a dialog, reports their versions, and runs commands on the remote
 * host over SSH. Every id lookup goes through getRemoteSdkAdditionalDataImpl, which compares ids
 * after converting them to system-independent form; the public lookups throw a not-found exception
 * when no entry matches. To run a command, the credentials are found by id, an SSH exec process
 * with a pseudo-terminal is started, and it is wrapped in a killable handler. That handler's
 * listener opens local port tunnels when the process starts and removes them before it terminates.
 * File transfer and path-mapping fields both build on setupMappings, which gathers mappings under
 * the "NodeJS" language key.
 */
package com.jetbrains.nodejs.remote;

import com.google.common.base.Function;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.idea.RareLogger;
import com.intellij.javascript.nodejs.NodeFileTransfer;
import com.intellij.javascript.nodejs.NodeJSRemoteInterpreterManager;
import com.intellij.javascript.nodejs.NodeJSRemoteSdkCredentials;
import com.intellij.javascript.nodejs.NodeUIUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.help.HelpManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteConnectionCredentialsWrapper;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkCredentialsProducer;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remote.WebDeploymentCredentialsHolder;
import com.intellij.remote.ext.CredentialsCase;
import com.intellij.remote.ext.CredentialsTypeEx;
import com.intellij.ssh.ConnectionBuilder;
import com.intellij.ssh.RemoteCredentialsUtil;
import com.intellij.ssh.SshSession;
import com.intellij.ssh.SshTransportException;
import com.intellij.ssh.process.SshExecProcess;
import com.intellij.util.Consumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.SmartList;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.plugins.remotesdk.RemoteSdkCredentialsProducerImpl;
import com.jetbrains.plugins.remotesdk.RemoteSdkUtil;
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

public class NodeJSRemoteInterpreterManagerImpl extends NodeJSRemoteInterpreterManager {
  /**
   * Used at info level when a version query exits non-zero and when a port tunnel cannot be added
   * or removed.
   */
  private static final Logger LOG = RareLogger.wrap(Logger.getInstance("#com.jetbrains.nodejs.remote.NodeJSRemoteInterpreterManagerImpl"), false);
  /**
   * The single store that every lookup, add and delete in this class reads or changes; the manager
   * keeps no list of its own.
   */
  private final RemoteInterpreters myInterpreters;

  /**
   * Language key passed to MappingsGatherer in setupMappings.
   */
  public static final String NODE_JS = "NodeJS";

  public NodeJSRemoteInterpreterManagerImpl(RemoteInterpreters interpreters) {
    myInterpreters = interpreters;
  }


  public RemoteSdkCredentialsProducer<NodeJSRemoteSdkCredentials> getRemoteSdkCredentialsProducer(
    Function<RemoteCredentials, NodeJSRemoteSdkCredentials> credentialsTransformer,
    RemoteConnectionCredentialsWrapper connectionWrapper) {
    return new RemoteSdkCredentialsProducerImpl<>(credentialsTransformer, connectionWrapper, true);
  }

  /**
   *
   * @return id of a created interpreter or {@code null}, if the interpreter was not created
   */
  @Nullable
  public String createRemoteInterpreter(Project project) {
    // The dialog receives the ids of all stored interpreters. Only when the user confirms is the
    // new data added to the store; on cancel the store is left unchanged and null is returned.
    final CreateRemoteNodeJSInterpreterDialog dialog = new CreateRemoteNodeJSInterpreterDialog(project);
    dialog.setExistingSdks(getRemoteInterpreters());
    if (dialog.showAndGet()) {
      final NodeJSRemoteSdkAdditionalData data = dialog.getData();
      myInterpreters.add(data);
      return data.getSdkId();
    }
    return null;
  }

  @Override
  public List<String> getRemoteInterpreters() {
    // An empty store yields the immutable empty list; otherwise a new ArrayList of ids is built in
    // store order, which editRemoteInterpreter then trims.
    final List<NodeJSRemoteSdkAdditionalData> interpreters = myInterpreters.getInterpreters();
    if (interpreters.isEmpty()) {
      return Collections.emptyList();
    }
    final List<String> result = new ArrayList<>();
    for (NodeJSRemoteSdkAdditionalData interpreter : interpreters) {
      result.add(interpreter.getSdkId());
    }
    return result;
  }

  /* pair.first.sdkId, pair.second.version */
  public List<Pair<String, SemVer>> getRemoteInterpretersWithVersions() {
    final List<NodeJSRemoteSdkAdditionalData> interpreters = myInterpreters.getInterpreters();
    if (interpreters.isEmpty()) {
      return Collections.emptyList();
    }
    final List<Pair<String, SemVer>> result = new ArrayList<>();
    for (NodeJSRemoteSdkAdditionalData interpreter : interpreters) {
      // A version string that SemVer cannot parse falls back to SemVer.UNKNOWN, so each pair
      // carries a non-null version.
      SemVer ver = ObjectUtils.notNull(SemVer.parseFromText(interpreter.getVersionString()), SemVer.UNKNOWN);
      result.add(Pair.create(interpreter.getSdkId(), ver));
    }
    return result;
  }


  @NotNull
  public SemVer getNodeVersionCached(@NotNull String interpreterId) {
    try {
      // Reads the version string stored with the interpreter instead of running node. The project
      // is null, so the web-deployment check in getRemoteSdkAdditionalData is skipped, and a
      // lookup failure surfacing as ExecutionException gives UNKNOWN.
      NodeJSRemoteSdkAdditionalData data = (NodeJSRemoteSdkAdditionalData)getRemoteSdkAdditionalData(null, interpreterId);
      SemVer ver =
        ObjectUtils.notNull(SemVer.parseFromText(data.getVersionString()), SemVer.UNKNOWN);
      return ver;
    }
    catch (ExecutionException e) {
      return SemVer.UNKNOWN;
    }
  }

  @Override
  public SemVer getNodeVersion(@Nullable Project project,
                               NodeJSRemoteSdkCredentials credentials)
    throws RemoteSdkException {
    // Runs "<interpreter path> -v" on the remote side through RemoteSdkUtil; a non-zero exit code
    // is logged with stderr and reported as UNKNOWN.
    GeneralCommandLine commandLine = new GeneralCommandLine(credentials.getInterpreterPath(), "-v");
    final ProcessOutput processOutput = RemoteSdkUtil.getProcessOutput(project, credentials, commandLine);
    if (processOutput.getExitCode() != 0) {
      LOG.info(
        "Can not get node version for path: " + credentials.getInterpreterPath() + ", process exit code = " + processOutput.getExitCode() +
        "\n" + processOutput.getStderr());
      return SemVer.UNKNOWN;
    }
    final String stdout = processOutput.getStdout().trim();
    // node prints its version with a leading "v": output "v10.15.0\n" is trimmed to "v10.15.0" and
    // then cut to "10.15.0" before parsing.
    return SemVer.parseFromText(stdout.startsWith("v") ? stdout.substring(1) : stdout);
  }

  @NotNull
  public NodeJSRemoteSdkCredentials getCredentialsById(@NotNull String interpreterId)
    throws RemoteSdkException, InterruptedException {
    // An ExecutionException raised while loading the credentials is rethrown as RemoteSdkException
    // with the original as its cause; an unknown id throws the shared not-found exception.
    final NodeJSRemoteSdkAdditionalData sdkAdditionalData = getRemoteSdkAdditionalDataImpl(interpreterId);
    if (sdkAdditionalData != null) {
      try {
        return sdkAdditionalData.getRemoteSdkCredentials();
      }
      catch (ExecutionException e) {
        throw new RemoteSdkException(e.getMessage(), e);
      }
    }
    throw remoteInterpreterNotFound(interpreterId);
  }


  @Override
  @NotNull
  public RemoteSdkAdditionalData getRemoteSdkAdditionalData(@Nullable Project project, @NotNull String interpreterId)
    throws ExecutionException {
    // For a web-deployment connection with a non-null project, the deployment configuration must
    // also still exist in that project. With a null project, the stored data is returned without
    // this check.
    final RemoteSdkAdditionalData sdkData = getRemoteSdkAdditionalDataImpl(interpreterId);
    if (sdkData != null) {
      if (project != null && sdkData.getRemoteConnectionType() == CredentialsType.WEB_DEPLOYMENT) {
        return checkDeploymentExists(project, interpreterId, sdkData);
      }
      return sdkData;
    }
    throw remoteInterpreterNotFound(interpreterId);

  }

  @NotNull
  private static RemoteSdkAdditionalData checkDeploymentExists(@Nullable Project project,
                                                                        @NotNull String interpreterId,
                                                                        RemoteSdkAdditionalData sdkData)
    throws ExecutionException {
    // switchType calls process only in the WebDeployment case, so ref stays null for any other
    // connection type and the method falls through to the throw.
    final Ref<WebDeploymentCredentialsHolder> ref = Ref.create();
    sdkData.connectionCredentials().switchType(new CredentialsCase.WebDeployment() {

      @Override
      public void process(WebDeploymentCredentialsHolder credentials) {
        ref.set(credentials);
      }
    });
    if (!ref.isNull()) {
      // The holder's server config id must equal the id of one of the project's SFTP servers. On a
      // match, sdkData is returned unchanged; if there is no holder or no match, a
      // RemoteSdkException names the interpreter.
      String configId = ref.get().getWebServerConfigId();
      List<WebServerConfig> serverConfigList = RemoteSdkUtil.getSftpServerList(project);
      for (WebServerConfig config : serverConfigList) {
        if (Comparing.equal(config.getId(), configId)) {
          return sdkData;
        }
      }
    }
    throw new RemoteSdkException("There is no deployment configuration for remote interpreter " + interpreterId);
  }

  @Nullable
  private NodeJSRemoteSdkAdditionalData getRemoteSdkAdditionalDataImpl(@NotNull String interpreterId) {
    // Both sides are converted so that an id written with backslashes, such as "a\b", matches a
    // stored "a/b". The first matching entry in store order wins.
    final String systemIndependentId = FileUtil.toSystemIndependentName(interpreterId);
    for (NodeJSRemoteSdkAdditionalData data : myInterpreters.getInterpreters()) {
      if (StringUtil.equals(FileUtil.toSystemIndependentName(data.getSdkId()), systemIndependentId)) {
        return data;
      }
    }
    return null;
  }


  @NotNull
  public OSProcessHandler createProcessHandler(@NotNull final Project project,
                                               @NotNull final GeneralCommandLine commandLine,
                                               @NotNull String interpreterId,
                                               int debugPort,
                                               int profilingPort)
    throws InterruptedException, RemoteSdkException {

    // A negative port means the port is not used. For example, debugPort 9229 and profilingPort -1
    // give the list [9229], which is passed to the list-based overload.
    List<Integer> ports = new SmartList<>();
    if (debugPort >= 0) {
      ports.add(Integer.valueOf(debugPort));
    }

    if (profilingPort >= 0) {
      ports.add(Integer.valueOf(profilingPort));
    }
    return createProcessHandler(project, commandLine, interpreterId, ports);
  }

  @Override
  @NotNull
  public OSProcessHandler createProcessHandler(@NotNull final Project project,
                                               @NotNull final GeneralCommandLine commandLine,
                                               @NotNull String interpreterId,
                                               @NotNull List<Integer> ports)
    throws InterruptedException, RemoteSdkException {
    // Throws before anything is started if the id is unknown. The process is started with a
    // pseudo-terminal, and its SSH session is taken first so that the listener below can add and
    // remove tunnels on it.
    NodeJSRemoteSdkCredentials credentials = getCredentialsById(interpreterId);
    ConnectionBuilder connectionBuilder = RemoteCredentialsUtil.connectionBuilder(credentials, project);
    SshExecProcess process = RemoteCredentialsUtil.processBuilder(connectionBuilder, commandLine)
                                                  .withAllocatePty(true)
                                                  .start(60);
    final SshSession runProcessSession = process.getSession();
    KillableColoredProcessHandler handler = new KillableColoredProcessHandler(process, commandLine.getCommandLineString());
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void startNotified(@NotNull ProcessEvent event) {
        try {
          for (int port : ports) {
            runProcessSession.addLocalTunnel(port, "localhost", port);
          }
        }
        catch (SshTransportException e) {
          String message = "Unable to forward port: " + e.getMessage();
          NodeUIUtil.balloonInfo(project, message, null, MessageType.WARNING);
          LOG.info(message, e);
          handler.killProcess();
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
          String message = "Unable to remove port forwarding: " + e.getMessage();
          NodeUIUtil.balloonInfo(project, message, null, MessageType.WARNING);
          LOG.info(message, e);
        }
      }
    });
    return handler;
  }

  @NotNull
  private static RemoteSdkException remoteInterpreterNotFound(@NotNull String interpreterId) {
    return new RemoteSdkException("Remote interpreter " + interpreterId + " is not found.");
  }

  @Override
  @NotNull
  public PathMappingSettings setupMappings(@NotNull Project project, @NotNull RemoteSdkAdditionalData data)
    throws ExecutionException {
    List<PathMappingSettings.PathMapping> mappings;
    try {
      // The gatherer is configured with addDisabled(false) and addUserDefined(true). An
      // interruption while assembling is rethrown as ExecutionException, so callers only handle
      // that type.
      mappings = new MappingsGatherer(project, data, NODE_JS).addDisabled(false).addUserDefined(true).assemble();
    }
    catch (InterruptedException e) {
      throw new ExecutionException(e);
    }
    return new PathMappingSettings(mappings);
  }

  private static boolean notMappedInternally(@NotNull RemoteSdkAdditionalData data) {
    // True for SSH-host and web-deployment connections; getFileTransfer passes the negation as the
    // transfer's final flag.
    return CredentialsType.SSH_HOST.equals(data.getRemoteConnectionType()) ||
           CredentialsType.WEB_DEPLOYMENT.equals(data.getRemoteConnectionType());
  }

  @Override
  @NotNull
  public NodeFileTransfer getFileTransfer(@NotNull Project project, @NotNull RemoteSdkAdditionalData data) throws ExecutionException {
    try {
      // Combines the gathered mappings with a helpers transfer config built from credentials
      // loaded via getRemoteSdkCredentials(false). An interruption is rethrown as
      // ExecutionException, as in setupMappings.
      PathMappingSettings mappings = setupMappings(project, data);
      return new NodeRemoteTransferImpl(project, null,
                                        RemoteSdkUtil.newHelpersTransferConfigFromRemoteCredentials(data.getRemoteSdkCredentials(false)),
                                        mappings, !notMappedInternally(data));
    }
    catch (InterruptedException e) {
      throw new ExecutionException(e);
    }
  }


  @Nullable
  public String chooseRemoteFile(Project project, @NotNull String interpreterId, boolean foldersOnly)
    throws InterruptedException, ExecutionException {
    // Resolving by id with the project applies the web-deployment check, so a missing deployment
    // config or an unknown id throws before any chooser opens.
    return chooseRemoteFile(project, getRemoteSdkAdditionalData(project, interpreterId), foldersOnly);
  }

  @Nullable
  public String chooseRemoteFile(Project project, @NotNull RemoteSdkAdditionalData data, boolean foldersOnly)
    throws ExecutionException, InterruptedException {
    return RemoteSdkUtil.chooseRemoteFile(project, data.getRemoteSdkCredentials(false), foldersOnly);
  }

  public void deleteRemoteInterpreter(String sdkId) {
    // Removes the entry from the store; callers holding the id afterwards will get not-found from
    // the lookups.
    myInterpreters.delete(sdkId);
  }

  public String editRemoteInterpreter(Project project, String sdkId) {
    // The edited interpreter's own id is removed from the list given to the dialog. An unknown id
    // returns null without showing anything.
    final List<String> existingSdks = getRemoteInterpreters();
    existingSdks.remove(sdkId);
    final NodeJSRemoteSdkAdditionalData data = getRemoteSdkAdditionalDataImpl(sdkId);
    if (data == null) {
      return null;
    }
    CredentialsType type = data.connectionCredentials().getRemoteConnectionType();
    // A credentials type not supported for the NodeJS contribution shows an error dialog and
    // aborts the edit, returning null.
    if (!RemoteSdkUtil.isCredentialsTypeSupportedForLanguage(type, NodeJSCredentialsContribution.class)) {
      RemoteSdkUtil.showCannotLoadCredentialsErrorDialog(project, sdkId, type);
      return null;
    }
    final CreateRemoteNodeJSInterpreterDialog dialog = new CreateRemoteNodeJSInterpreterDialog(project);
    dialog.setExistingSdks(existingSdks);
    // If the dialog cannot load the existing data, it is never shown, so its disposable is
    // released here to avoid leaking it.
    if (!dialog.reset(data)) {
      Disposer.dispose(dialog.getDisposable());
      return null;
    }
    if (dialog.showAndGet()) {
      final NodeJSRemoteSdkAdditionalData newData = dialog.getData();
      // The old entry is deleted by its stored id rather than the sdkId argument, because the
      // argument may match only after separator conversion. The returned id is the one from the
      // new data and may differ from sdkId.
      myInterpreters.delete(data.getSdkId());
      myInterpreters.add(newData);
      return newData.getSdkId();
    }
    return null;
  }

  @Override
  public Pair<TextFieldWithBrowseButton, Consumer<NodeJsInterpreter>> createRemoteMappingsField(@NotNull Project project,
                                                                                               @NotNull Disposable disposable,
                                                                                               @NotNull Consumer<String> errorConsumer) {
    RemoteMappingsField mappingsField = new RemoteMappingsField(project, "NodeJS", errorConsumer, disposable) {
      @NotNull
      @Override
      public JComponent getDescriptionComponent(@NotNull String serverId) {
        // getRGB returns ARGB, so for example 0xff808080 becomes "ff808080", and substring(2)
        // drops the alpha byte to leave the CSS colour "808080". The link opens the
        // "remote.mappings" help topic.
        JEditorPane pane = SwingHelper.createHtmlLabel(
          "<a href=\"#\">Path mappings</a> <font style=\"color:#" +
          Integer.toHexString(UIUtil.getInactiveTextColor().getRGB()).substring(2) +
          "\">for Run/Debug Configurations on " + serverId + "</font>", null, text -> HelpManager.getInstance().invokeHelp("remote.mappings"));
        return pane;
      }
    };
    // The caller is expected to call this listener whenever the selected interpreter changes. A
    // non-remote interpreter hides the field; a remote one is looked up by its remote URL, which
    // serves as the interpreter id here.
    Consumer<NodeJsInterpreter> listener = interpreter -> {
      NodeJsRemoteInterpreter remoteInterpreter = NodeJsRemoteInterpreter.tryCast(interpreter);
      if (remoteInterpreter != null) {
        try {
          RemoteSdkAdditionalData data = getRemoteSdkAdditionalData(project, remoteInterpreter.getRemoteUrl());
          CredentialsType type = data.getRemoteConnectionType();
          // Connection types that report no browsing support hide the field. For the others, the
          // field is pointed at the connection credentials' id, but only when credentials exist.
          if (type instanceof CredentialsTypeEx && !((CredentialsTypeEx)type).isBrowsingAvailable()) {
            mappingsField.clearAndHide();
          }
          else if (data.connectionCredentials() != null) {
            mappingsField.updateServerId(data.connectionCredentials().getId(), data);
          }
        }
        catch (ExecutionException e) {
          // A lookup failure, such as an unknown interpreter or a missing deployment config,
          // leaves the field as it was and passes the message to the caller's error consumer.
          errorConsumer.consume(e.getMessage());
        }
      }
      else {
        mappingsField.clearAndHide();
      }
    };
    // Returns the text field for the UI together with the listener that keeps it in sync; the
    // field's lifetime is tied to the given disposable.
    return Pair.create(mappingsField.getField(), listener);
  }
}
