/*
 * Keeps a store of remote Node.js interpreters and serves lookups, edits and process launches from
 * it. Creation and editing go through a dialog and then change the store, and every lookup scans
 * the store for a matching SDK id. An interpreter's additional data yields credentials, which open
 * an SSH connection to run node to read its version or to run a user command line with a PTY,
 * forwarding the requested ports for the life of the process. Path mappings, file transfer objects
 * and a UI mappings field are all built from the same additional data.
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

/**
 * Implements the Node.js remote interpreter manager on top of the RemoteInterpreters store passed
 * to the constructor; instances hold no other state.
 */
public class NodeJSRemoteInterpreterManagerImpl extends NodeJSRemoteInterpreterManager {
  private final static Logger LOG = RareLogger.wrap(Logger.getInstance("#com.jetbrains.nodejs.remote.NodeJSRemoteInterpreterManagerImpl"), false);

  /**
   * Language key passed to MappingsGatherer and RemoteMappingsField so that mappings are gathered
   * and shown for Node.js.
   */
  public static final String NODE_JS = "NodeJS";
  /**
   * Backing store: create and edit add to it, delete and edit remove from it, and every lookup
   * iterates its interpreter list.
   */
  private final RemoteInterpreters myInterpreters;

  public NodeJSRemoteInterpreterManagerImpl(final RemoteInterpreters interpreters) {
    myInterpreters = interpreters;
  }

  /**
   * Builds a new producer on each call from the given transformer and connection wrapper; nothing
   * is cached here.
   */
  public RemoteSdkCredentialsProducer<NodeJSRemoteSdkCredentials> getRemoteSdkCredentialsProducer(Function<RemoteCredentials, NodeJSRemoteSdkCredentials> credentialsTransformer,
                                                                                                  RemoteConnectionCredentialsWrapper connectionWrapper) {
    return new RemoteSdkCredentialsProducerImpl<NodeJSRemoteSdkCredentials>(credentialsTransformer, connectionWrapper, true);
  }

  @Nullable
  public String createRemoteInterpreter(Project project) {
    // The dialog is given the ids already in the store. On OK the new data is added and its id
    // returned; on cancel the store is left unchanged and null is returned.
    final CreateRemoteNodeJSInterpreterDialog d = new CreateRemoteNodeJSInterpreterDialog(project);
    d.setExistingSdks(getRemoteInterpreters());
    if (d.showAndGet()) {
      final NodeJSRemoteSdkAdditionalData data = d.getData();
      myInterpreters.add(data);
      return data.getSdkId();
    }
    return null;
  }

  @Override
  public List<String> getRemoteInterpreters() {
    final List<NodeJSRemoteSdkAdditionalData> interpreters = myInterpreters.getInterpreters();
    // An empty store yields the shared immutable empty list; otherwise a fresh list of ids in
    // store order is built.
    if (interpreters.isEmpty()) return Collections.emptyList();
    final List<String> result = new ArrayList<String>();
    for (NodeJSRemoteSdkAdditionalData interpreter : interpreters) {
      result.add(interpreter.getSdkId());
    }
    return result;
  }

  @Nullable
  public SemVer getNodeVersionCached(@NotNull final NodeJsRemoteInterpreter interpreter) {
    try {
      // Passing a null project skips the deployment check, so only the stored version string is
      // read and nothing runs remotely. An unknown id raises an ExecutionException, which is
      // turned into a null result.
      final NodeJSRemoteSdkAdditionalData data = (NodeJSRemoteSdkAdditionalData)getRemoteSdkAdditionalData(null, interpreter.getRemoteUrl());
      return SemVer.parseFromText(data.getVersionString());
    }
    catch (ExecutionException e) {
      return null;
    }
  }

  @Override
  @Nullable
  public SemVer getNodeVersion(@Nullable final Project project, @NotNull final NodeJSRemoteSdkCredentials credentials) throws RemoteSdkException {
    // Runs "<interpreterPath> -v" on the remote side through the credentials; a non-zero exit is
    // logged with stderr and gives null.
    final String interpreterPath = credentials.getInterpreterPath();
    GeneralCommandLine cmd = new GeneralCommandLine(interpreterPath, "-v");
    final ProcessOutput output = RemoteSdkUtil.getProcessOutput(project, credentials, cmd);
    if (output.getExitCode() != 0) {
      LOG.info("Can not get node version for path: " + interpreterPath + ", process exit code = " + output.getExitCode() + "\n" + output.getStderr());
      return null;
    }
    final String stdout = output.getStdout().trim();
    // Example: stdout "v8.9.4\n" is trimmed to "v8.9.4", the leading "v" is dropped to give
    // "8.9.4", and that text is parsed.
    return SemVer.parseFromText(StringUtil.trimStart(stdout, "v"));
  }

  @NotNull
  public NodeJSRemoteSdkCredentials getCredentialsByInterpreter(@NotNull NodeJsRemoteInterpreter interpreter) throws RemoteSdkException, InterruptedException {
    // The interpreter's remote URL serves as its SDK id in the store.
    final NodeJSRemoteSdkAdditionalData data = getRemoteSdkAdditionalDataImpl(interpreter.getRemoteUrl());
    if (data == null) {
      throw remoteInterpreterNotFound(interpreter);
    }
    try {
      final NodeJSRemoteSdkCredentials s = data.getRemoteSdkCredentials();
      return s;
    }
    catch (ExecutionException e) {
      // Credential failures are rethrown as RemoteSdkException with the same message so callers
      // handle a single exception type.
      throw new RemoteSdkException(e.getMessage(), e);
    }
  }

  @NotNull
  @Override
  public RemoteSdkAdditionalData getRemoteSdkAdditionalData(@Nullable final Project project, @NotNull final String interpreterId)
    throws ExecutionException {
    final RemoteSdkAdditionalData data = getRemoteSdkAdditionalDataImpl(interpreterId);
    if (data == null) {
      throw remoteInterpreterNotFound(interpreterId);
    }
    // The deployment check needs a project to list servers, so it runs only when a project is
    // given and the connection type is web deployment.
    if (project != null && data.getRemoteConnectionType() == CredentialsType.WEB_DEPLOYMENT) {
      return checkDeploymentExists(project, interpreterId, data);
    }
    return data;
  }

  @NotNull
  private static RemoteSdkAdditionalData checkDeploymentExists(@Nullable final Project project,
                                                               @NotNull final String interpreterId,
                                                               RemoteSdkAdditionalData data) throws ExecutionException {
    final Ref<WebDeploymentCredentialsHolder> holder = Ref.create();
    // Only the WebDeployment case is handled, so the holder is filled only when the credentials
    // are of that kind.
    data.connectionCredentials().switchType(new CredentialsCase.WebDeployment() {

      @Override
      public void process(WebDeploymentCredentialsHolder credentials) {
        holder.set(credentials);
      }
    });
    if (!holder.isNull()) {
      final String cfgId = holder.get().getWebServerConfigId();
      final List<WebServerConfig> list = RemoteSdkUtil.getSftpServerList(project);
      for (WebServerConfig serverConfig : list) {
        // The interpreter is accepted only if one of the project's SFTP server configs has the id
        // its credentials refer to; Comparing.equal also matches when both ids are null.
        if (Comparing.equal(serverConfig.getId(), cfgId)) {
          return data;
        }
      }
    }
    // Reached when no web-deployment credentials were found or no server config matched.
    throw new RemoteSdkException("There is no deployment configuration for remote interpreter " + interpreterId);
  }

  @Nullable
  private NodeJSRemoteSdkAdditionalData getRemoteSdkAdditionalDataImpl(@NotNull final String interpreterId) {
    // Both sides are converted to forward slashes before comparing, so an id stored as
    // "a\\b\\node" matches a request for "a/b/node"; the first match in store order wins.
    final String osIndependent = FileUtil.toSystemIndependentName(interpreterId);
    for (NodeJSRemoteSdkAdditionalData data : myInterpreters.getInterpreters()) {
      if (StringUtil.equals(FileUtil.toSystemIndependentName(data.getSdkId()), osIndependent)) {
        return data;
      }
    }
    return null;
  }

  @NotNull
  public OSProcessHandler createProcessHandler(@NotNull final Project project,
                                               @NotNull final GeneralCommandLine commandLine,
                                               @NotNull final NodeJsRemoteInterpreter interpreter,
                                               final int debugPort,
                                               final int profilingPort) throws InterruptedException, RemoteSdkException {

    // A negative port means the port is not wanted. Example: debugPort 5858 and profilingPort -1
    // give [5858], and both negative give an empty list and no forwarding.
    List<Integer> ports = new SmartList<Integer>();
    if (debugPort >= 0) {
      ports.add(debugPort);
    }
    if (profilingPort >= 0) {
      ports.add(profilingPort);
    }
    return createProcessHandler(project, commandLine, interpreter, ports);
  }

  @NotNull
  @Override
  public OSProcessHandler createProcessHandler(@NotNull final Project project,
                                               @NotNull final GeneralCommandLine commandLine,
                                               @NotNull final NodeJsRemoteInterpreter interpreter,
                                               @NotNull final List<Integer> ports) throws InterruptedException, RemoteSdkException {
    // Fails with RemoteSdkException before any connection is made if the interpreter is not in the
    // store.
    final NodeJSRemoteSdkCredentials credentials = getCredentialsByInterpreter(interpreter);
    final ConnectionBuilder connectionBuilder = RemoteCredentialsUtil.connectionBuilder(credentials, project);

    // The command runs with a pseudo-terminal allocated on the connection built from the
    // interpreter's credentials.
    final SshExecProcess process = RemoteCredentialsUtil
      .processBuilder(connectionBuilder, commandLine)
      .withAllocatePty(true)
      .start(60);
    // The session is kept so that the listener adds and removes tunnels on the same connection the
    // process uses.
    final SshSession runProcessSession = process.getSession();
    final KillableColoredProcessHandler handler = new KillableColoredProcessHandler(process, commandLine.getCommandLineString());
    // forward the given ports from the remote host while the process runs
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void startNotified(@NotNull ProcessEvent event) {
        // Each port is forwarded to the same port number on the remote localhost. On the first
        // failure the loop stops, a warning balloon is shown and the process is killed, so it does
        // not keep running with its ports unforwarded.
        try {
          for (Integer port : ports) {
            runProcessSession.addLocalTunnel(port, "localhost", port);
          }
        }
        catch (SshTransportException e) {
          final String message = "Unable to forward port: " + e.getMessage();
          NodeUIUtil.balloonInfo(project, message, null, MessageType.WARNING);
          LOG.info(message, e);
          handler.killProcess();
        }
      }

      @Override
      public void processWillTerminate(@NotNull ProcessEvent event, boolean willBeDestroyed) {
        // Tunnels are removed just before termination. A failure here only warns and logs;
        // termination still goes ahead.
        try {
          for (Integer port : ports) {
            runProcessSession.removeLocalTunnel(port);
          }
        }
        catch (SshTransportException e) {
          final String message = "Unable to remove port forwarding: " + e.getMessage();
          NodeUIUtil.balloonInfo(project, message, null, MessageType.WARNING);
          LOG.info(message, e);
        }
      }
    });
    return handler;
  }

  @NotNull
  private static RemoteSdkException remoteInterpreterNotFound(@NotNull NodeJsRemoteInterpreter interpreter) {
    return remoteInterpreterNotFound(interpreter.getRemoteUrl());
  }

  @NotNull
  private static RemoteSdkException remoteInterpreterNotFound(@NotNull String interpreterId) {
    return new RemoteSdkException("Remote interpreter " + interpreterId + " is not found.");
  }

  @NotNull
  @Override
  public PathMappingSettings setupMappings(@NotNull final Project project,
                                           @NotNull final RemoteSdkAdditionalData data) throws ExecutionException {
    final List<PathMappingSettings.PathMapping> list;
    try {
      // Disabled mappings are left out and user-defined ones are included; an interruption while
      // gathering is wrapped so that callers see only ExecutionException.
      list = new MappingsGatherer(project, data, NODE_JS).addDisabled(false).addUserDefined(true).assemble();
    }
    catch (InterruptedException e) {
      throw new ExecutionException(e);
    }
    return new PathMappingSettings(list);
  }

  /**
   * True for SSH host and web-deployment connections; getFileTransfer passes the negation as its
   * last constructor argument.
   */
  private static boolean notMappedInternally(@NotNull final RemoteSdkAdditionalData data) {
    return CredentialsType.SSH_HOST.equals(data.getRemoteConnectionType()) || CredentialsType.WEB_DEPLOYMENT
      .equals(data.getRemoteConnectionType());
  }

  @NotNull
  @Override
  public NodeFileTransfer getFileTransfer(@NotNull final Project project,
                                          @NotNull final RemoteSdkAdditionalData data) throws ExecutionException {
    final PathMappingSettings mappingSettings;
    try {
      // The mappings are built first, then the helper transfer config is derived from the data's
      // credentials for this project with false as the flag.
      mappingSettings = setupMappings(project, data);
      return new NodeRemoteTransferImpl(
        project, null, RemoteSdkUtil.newHelpersTransferConfigFromRemoteCredentials(data.getRemoteSdkCredentials(project, false)),
        mappingSettings, !notMappedInternally(data));
    }
    catch (InterruptedException e) {
      throw new ExecutionException(e);
    }
  }

  @Nullable
  public String chooseRemoteFile(final Project project,
                                 @NotNull final String interpreterId,
                                 final boolean foldersOnly) throws InterruptedException, ExecutionException {
    // Lookup goes through getRemoteSdkAdditionalData, so with a project a web-deployment
    // interpreter must still have its server config, or an exception is thrown before the chooser
    // opens.
    final RemoteSdkAdditionalData data = getRemoteSdkAdditionalData(project, interpreterId);
    return chooseRemoteFile(project, data, foldersOnly);
  }

  @Nullable
  public String chooseRemoteFile(final Project project,
                                 @NotNull final RemoteSdkAdditionalData data,
                                 final boolean foldersOnly) throws ExecutionException, InterruptedException {
    // Opens the remote file chooser with the data's credentials, limited to folders when
    // foldersOnly is set; it returns null when nothing is chosen.
    return RemoteSdkUtil.chooseRemoteFile(project, data.getRemoteSdkCredentials(project, false), foldersOnly);
  }

  /**
   * Removes the entry by id; the matching rules are those of RemoteInterpreters.
   */
  public void deleteRemoteInterpreter(final String sdkId) {
    myInterpreters.delete(sdkId);
  }

  public String editRemoteInterpreter(final Project project, final String sdkId) {
    // The interpreter's own id is removed from the list given to the dialog, so keeping its
    // current id is not seen as a clash with an existing entry.
    final List<String> sdks = getRemoteInterpreters();
    sdks.remove(sdkId);
    final NodeJSRemoteSdkAdditionalData existingData = getRemoteSdkAdditionalDataImpl(sdkId);
    if (existingData == null) {
      return null;
    }
    // An interpreter whose credentials type Node.js does not support gets an error dialog instead
    // of the editor, and null is returned.
    final CredentialsType credentialsType = existingData.connectionCredentials().getRemoteConnectionType();
    if (!RemoteSdkUtil.isCredentialsTypeSupportedForLanguage(credentialsType, NodeJSCredentialsContribution.class)) {
      RemoteSdkUtil.showCannotLoadCredentialsErrorDialog(project, sdkId, credentialsType);
      return null;
    }
    final CreateRemoteNodeJSInterpreterDialog d = new CreateRemoteNodeJSInterpreterDialog(project);
    d.setExistingSdks(sdks);
    // If the dialog cannot be loaded from the existing data it is never shown, so its disposable
    // is released here.
    if (!d.reset(existingData)) {
      Disposer.dispose(d.getDisposable());
      return null;
    }
    if (d.showAndGet()) {
      final NodeJSRemoteSdkAdditionalData newData = d.getData();
      // The old entry is deleted before the new one is added. The id may change after an edit,
      // which is why the new id is returned; on cancel the store is untouched.
      myInterpreters.delete(existingData.getSdkId());
      myInterpreters.add(newData);
      return newData.getSdkId();
    }
    return null;
  }

  @Override
  public Pair<TextFieldWithBrowseButton, Consumer<NodeJsInterpreter>> createRemoteMappingsField(@NotNull final Project project,
                                                                                                @NotNull final Disposable parentDisposable,
                                                                                                @NotNull final Consumer<String> errorConsumer) {
    // Creates the mappings field and a listener that keeps it in step with the chosen interpreter;
    // the caller gets both as a pair.
    final RemoteMappingsField mappingsField = new RemoteMappingsField(project, NODE_JS, errorConsumer, parentDisposable) {
      @NotNull
      public JComponent getDescriptionComponent(@NotNull String serverId) {
        // The gray color is written as six hex digits: getRGB gives ARGB, so an opaque 0xFF808080
        // becomes "ff808080", and dropping the first two characters leaves "808080". Clicking the
        // link opens the "remote.mappings" help topic.
        return SwingHelper.createHtmlLabel("<a href=\"#\">Path mappings</a> " +
                                           "<font style=\"color:#" +
                                           Integer.toHexString(UIUtil.getInactiveTextColor().getRGB()).substring(2) +
                                           "\">for Run/Debug Configurations on " +
                                           serverId +
                                           "</font>", null,
                                           s -> HelpManager.getInstance().invokeHelp("remote.mappings"));

      }
    };

    // A non-remote interpreter hides the field. A remote one is looked up with the project, so the
    // deployment check applies. The field then shows its server if the credentials type is not a
    // CredentialsTypeEx or allows browsing, and is hidden otherwise. Lookup errors go to
    // errorConsumer and leave the field as it was.
    final Consumer<NodeJsInterpreter> changesListener = interpreter -> {
      final NodeJsRemoteInterpreter remoteInter = NodeJsRemoteInterpreter.tryCast(interpreter);
      if (remoteInter != null) {
        try {
          final RemoteSdkAdditionalData data = getRemoteSdkAdditionalData(project, remoteInter.getRemoteUrl());
          final CredentialsType credentialsType = data.getRemoteConnectionType();
          if (!(credentialsType instanceof CredentialsTypeEx) || ((CredentialsTypeEx)credentialsType).isBrowsingAvailable()) {
            // The server id is updated only when connection credentials are present; otherwise the
            // field keeps its current state.
            if (data.connectionCredentials() != null) {
              mappingsField.updateServerId(data.connectionCredentials().getId(), data);
            }
          }
          else {
            mappingsField.clearAndHide();
          }
        }
        catch (ExecutionException e) {
          errorConsumer.consume(e.getMessage());
        }
      }
      else {
        mappingsField.clearAndHide();
      }
    };
    return Pair.create(mappingsField.getField(), changesListener);
  }
}
