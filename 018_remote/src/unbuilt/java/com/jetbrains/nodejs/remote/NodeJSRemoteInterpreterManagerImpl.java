/*
 * Manages the Node.js remote interpreters kept in an application service and turns a stored
 * interpreter into credentials, SSH-run processes, path mappings and file transfer. Lookups go
 * through getRemoteSdkAdditionalDataImpl, which matches an id against each stored entry's SDK id.
 * getRemoteSdkAdditionalData and getCredentialsByInterpreter throw a RemoteSdkException when
 * nothing matches. Creating and editing open CreateRemoteNodeJSInterpreterDialog and write its
 * result back to the service; editing deletes the old entry before adding the new one. Running a
 * command starts an SSH exec process and tunnels the requested ports for as long as its process
 * handler runs.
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
import com.intellij.openapi.components.ServiceManager;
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

final class NodeJSRemoteInterpreterManagerImpl extends NodeJSRemoteInterpreterManager {
  private static final Logger LOG = RareLogger.wrap(Logger.getInstance("#com.jetbrains.nodejs.remote.NodeJSRemoteInterpreterManagerImpl"), false);
  /**
   * Language key handed to MappingsGatherer in setupMappings and to RemoteMappingsField in
   * createRemoteMappingsField.
   */
  public static final String NODE_JS = "NodeJS";

  /**
   * The service is looked up on each call rather than cached, so every method reads the currently
   * stored list.
   */
  private static RemoteInterpreters getRemoteInterpreterService() {
    return ServiceManager.getService(RemoteInterpreters.class);
  }

  public RemoteSdkCredentialsProducer<NodeJSRemoteSdkCredentials> getRemoteSdkCredentialsProducer(
    Function<RemoteCredentials, NodeJSRemoteSdkCredentials> credentialsTransformer,
    RemoteConnectionCredentialsWrapper connectionWrapper
  ) {
    return new RemoteSdkCredentialsProducerImpl<>(credentialsTransformer, connectionWrapper, true);
  }

  /**
   * The dialog is seeded with the ids already stored. On OK the new data is stored and its SDK id
   * returned; on cancel nothing is stored and null is returned.
   */
  @Nullable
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

  @Override
  public List<String> getRemoteInterpreters() {
    List<NodeJSRemoteSdkAdditionalData> interpreters = getRemoteInterpreterService().getInterpreters();
    // With nothing stored, an immutable empty list is returned; otherwise a new ArrayList of SDK
    // ids in service order is built.
    if (interpreters.isEmpty()) {
      return Collections.emptyList();
    }

    List<String> result = new ArrayList<String>();
    for (NodeJSRemoteSdkAdditionalData interpreter : interpreters) {
      result.add(interpreter.getSdkId());
    }
    return result;
  }

  /**
   * Reads the version string saved with the interpreter data instead of running node. The null
   * project skips the web-deployment check, and an unknown interpreter gives null rather than an
   * exception.
   */
  @Nullable
  public SemVer getNodeVersionCached(@NotNull NodeJsRemoteInterpreter interpreter) {
    try {
      NodeJSRemoteSdkAdditionalData data = (NodeJSRemoteSdkAdditionalData)getRemoteSdkAdditionalData(null, interpreter.getRemoteUrl());
      return SemVer.parseFromText(data.getVersionString());
    }
    catch (ExecutionException e) {
      return null;
    }
  }

  @Nullable
  @Override
  public SemVer getNodeVersion(@Nullable Project project, @NotNull NodeJSRemoteSdkCredentials credentials)
    throws RemoteSdkException {
    // Runs "<interpreterPath> -v" on the remote side through the credentials; a non-zero exit code
    // is logged with stderr and yields null.
    GeneralCommandLine command = new GeneralCommandLine(credentials.getInterpreterPath(), "-v");
    ProcessOutput output = RemoteSdkUtil.getProcessOutput(project, credentials, command);
    if (output.getExitCode() != 0) {
      LOG.info("Can not get node version for path: " + credentials.getInterpreterPath() + ", process exit code = "
               + output.getExitCode() + "\n" + output.getStderr());
      return null;
    }
    String stdout = output.getStdout().trim();
    // Example: stdout "v18.17.0\n" is trimmed to "v18.17.0", the leading "v" is dropped and
    // "18.17.0" is parsed; output without the prefix is parsed as it is.
    return SemVer.parseFromText(StringUtil.trimStart(stdout, "v"));
  }

  @NotNull
  public NodeJSRemoteSdkCredentials getCredentialsByInterpreter(@NotNull NodeJsRemoteInterpreter interpreter)
    throws RemoteSdkException, InterruptedException {
    // The interpreter's remote URL serves as the SDK id. An unknown id and a failure to build
    // credentials both surface as RemoteSdkException, the latter keeping the original exception as
    // its cause.
    NodeJSRemoteSdkAdditionalData data = getRemoteSdkAdditionalDataImpl(interpreter.getRemoteUrl());
    if (data == null) {
      throw remoteInterpreterNotFound(interpreter);
    }
    try {
      return data.getRemoteSdkCredentials();
    }
    catch (ExecutionException e) {
      throw new RemoteSdkException(e.getMessage(), e);
    }
  }

  @NotNull
  @Override
  public RemoteSdkAdditionalData getRemoteSdkAdditionalData(@Nullable Project project, @NotNull String interpreterId)
    throws ExecutionException {
    RemoteSdkAdditionalData data = getRemoteSdkAdditionalDataImpl(interpreterId);
    if (data == null) {
      throw remoteInterpreterNotFound(interpreterId);
    }
    // The deployment check runs only when a project is given, since the server list is read from
    // the project; with a null project, web-deployment data is returned unchecked.
    if (project != null && data.getRemoteConnectionType() == CredentialsType.WEB_DEPLOYMENT) {
      return checkDeploymentExists(project, interpreterId, data);
    }
    return data;
  }

  @NotNull
  private static RemoteSdkAdditionalData checkDeploymentExists(@Nullable Project project,
                                                               @NotNull String interpreterId,
                                                               RemoteSdkAdditionalData data) throws ExecutionException {
    // holder is filled only if switchType calls the WebDeployment case; if it stays empty, the
    // method falls through to the exception below.
    final Ref<WebDeploymentCredentialsHolder> holder = Ref.create();
    data.connectionCredentials().switchType(new CredentialsCase.WebDeployment() {
      @Override
      public void process(WebDeploymentCredentialsHolder credentials) {
        holder.set(credentials);
      }
    });
    // Data is returned only when some SFTP server of the project has the config id stored in the
    // credentials; no match, or an empty holder, throws.
    if (!holder.isNull()) {
      String serverConfigId = holder.get().getWebServerConfigId();
      List<WebServerConfig> list = RemoteSdkUtil.getSftpServerList(project);
      for (WebServerConfig config : list) {
        if (Comparing.equal(config.getId(), serverConfigId)) {
          return data;
        }
      }
    }
    throw new RemoteSdkException("There is no deployment configuration for remote interpreter " + interpreterId);
  }

  @Nullable
  private static NodeJSRemoteSdkAdditionalData getRemoteSdkAdditionalDataImpl(@NotNull String interpreterId) {
    // Ids are compared in forward-slash form, so "C:\node\bin" and "C:/node/bin" name the same
    // interpreter; the first match in service order wins.
    String systemIndependentId = FileUtil.toSystemIndependentName(interpreterId);
    for (NodeJSRemoteSdkAdditionalData data : getRemoteInterpreterService().getInterpreters()) {
      if (StringUtil.equals(FileUtil.toSystemIndependentName(data.getSdkId()), systemIndependentId)) {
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
                                               @NotNull final List<Integer> ports)
    throws InterruptedException, RemoteSdkException {
    final NodeJSRemoteSdkCredentials credentials = getCredentialsByInterpreter(interpreter);
    ConnectionBuilder connectionBuilder = RemoteCredentialsUtil.connectionBuilder(credentials, project);
    // A pseudo-terminal is requested for the remote command. The started process's SSH session is
    // kept so the listener below opens and closes tunnels on that same session.
    final SshExecProcess process = RemoteCredentialsUtil.processBuilder(connectionBuilder, commandLine)
      .withAllocatePty(true)
      .start(60);
    final SshSession runProcessSession = process.getSession();
    final KillableColoredProcessHandler handler = new KillableColoredProcessHandler(process, commandLine.getCommandLineString());
    // forward the given ports over the SSH session while the process runs
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void startNotified(@NotNull ProcessEvent event) {
        try {
          for (Integer port : ports) {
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
          for (Integer port : ports) {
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
  private static RemoteSdkException remoteInterpreterNotFound(@NotNull NodeJsRemoteInterpreter interpreter) {
    // The remote URL stands in as the interpreter id in the message.
    return remoteInterpreterNotFound(interpreter.getRemoteUrl());
  }

  @NotNull
  private static RemoteSdkException remoteInterpreterNotFound(@NotNull String interpreterId) {
    return new RemoteSdkException("Remote interpreter " + interpreterId + " is not found.");
  }

  @NotNull
  @Override
  public PathMappingSettings setupMappings(@NotNull Project project, @NotNull RemoteSdkAdditionalData data) throws ExecutionException {
    List<PathMappingSettings.PathMapping> list;
    try {
      list = new MappingsGatherer(project, data, NODE_JS)
        .addDisabled(false)
        .addUserDefined(true)
        .assemble();
    }
    catch (InterruptedException e) {
      throw new ExecutionException(e);
    }
    return new PathMappingSettings(list);
  }

  /**
   * True for SSH host and web-deployment connections. getFileTransfer passes the negation, so
   * every other connection type gets true for that constructor argument.
   */
  private static boolean notMappedInternally(@NotNull RemoteSdkAdditionalData data) {
    return CredentialsType.SSH_HOST.equals(data.getRemoteConnectionType()) ||
           CredentialsType.WEB_DEPLOYMENT.equals(data.getRemoteConnectionType());
  }

  @NotNull
  @Override
  public NodeFileTransfer getFileTransfer(@NotNull Project project, @NotNull RemoteSdkAdditionalData data)
    throws ExecutionException {
    NodeRemoteTransferImpl impl;
    try {
      // Mappings come from setupMappings, and the helpers transfer config comes from credentials
      // fetched with false as the second argument. An interrupt in either step becomes
      // ExecutionException.
      PathMappingSettings pathMappingSettings = setupMappings(project, data);
      impl = new NodeRemoteTransferImpl(project, null,
                                        RemoteSdkUtil.newHelpersTransferConfigFromRemoteCredentials(data.getRemoteSdkCredentials(project, false)),
                                        pathMappingSettings, !notMappedInternally(data));
    }
    catch (InterruptedException e) {
      throw new ExecutionException(e);
    }
    return impl;
  }

  public void deleteRemoteInterpreter(String id) {
    // The id goes to the service unchanged, whereas lookups here compare normalised ids.
    getRemoteInterpreterService().delete(id);
  }

  /**
   * Returns the new SDK id, or null when the interpreter is unknown, its credentials type is not
   * supported for Node.js, the dialog cannot be reset from the data, or the user cancels.
   */
  public String editRemoteInterpreter(Project project, String sdkName) {
    List<String> remoteInterpreters = getRemoteInterpreters();
    // The edited interpreter's own id is removed from the existing ids, so the dialog is not given
    // its own name among them.
    remoteInterpreters.remove(sdkName);

    NodeJSRemoteSdkAdditionalData data = getRemoteSdkAdditionalDataImpl(sdkName);
    if (data == null) {
      return null;
    }

    CredentialsType type = data.connectionCredentials().getRemoteConnectionType();
    if (!RemoteSdkUtil.isCredentialsTypeSupportedForLanguage(type, NodeJSCredentialsContribution.class)) {
      RemoteSdkUtil.showCannotLoadCredentialsErrorDialog(project, sdkName, type);
      return null;
    }

    CreateRemoteNodeJSInterpreterDialog dialog = new CreateRemoteNodeJSInterpreterDialog(project);
    dialog.setExistingSdks(remoteInterpreters);
    // A failed reset means the dialog is never shown, so its disposable is released here by hand.
    if (!dialog.reset(data)) {
      Disposer.dispose(dialog.getDisposable());
      return null;
    }

    if (dialog.showAndGet()) {
      NodeJSRemoteSdkAdditionalData newData = dialog.getData();
      // The old entry is deleted before the new one is added. The stored list then holds the
      // edited entry in place of the old one, whether or not the id changed.
      getRemoteInterpreterService().delete(data.getSdkId());
      getRemoteInterpreterService().add(newData);
      return newData.getSdkId();
    }
    return null;
  }

  /**
   * Returns the text field together with a listener that the caller invokes with the selected
   * interpreter. The listener hides, updates or reports errors for that field.
   */
  @Override
  public Pair<TextFieldWithBrowseButton, Consumer<NodeJsInterpreter>> createRemoteMappingsField(
    @NotNull final Project project,
    @NotNull Disposable disposable, @NotNull Consumer<String> errorConsumer) {
    final RemoteMappingsField field = new RemoteMappingsField(project, NODE_JS, errorConsumer, disposable) {
      @NotNull
      @Override
      public JComponent getDescriptionComponent(@NotNull String serverId) {
        // The hint colour is the inactive text colour as six hex digits. getRGB packs alpha into
        // the top byte, so opaque grey 0xFF808080 gives "ff808080", and substring(2) leaves
        // "808080".
        JEditorPane pane = SwingHelper.createHtmlLabel("<a href=\"#\">Path mappings</a> <font style=\"color:#" +
                                                       Integer.toHexString(UIUtil.getInactiveTextColor().getRGB()).substring(2) +
                                                       "\">for Run/Debug Configurations on " + serverId + "</font>", null,
                                                       new Consumer<String>() {
                                                         @Override
                                                         public void consume(String link) {
                                                           // Any click on the link opens the same help topic,
                                                           // whatever link text is passed in.
                                                           HelpManager.getInstance().invokeHelp("remote.mappings");
                                                         }
                                                       });
        return pane;
      }
    };

    Consumer<NodeJsInterpreter> changesListener = new Consumer<NodeJsInterpreter>() {
      @Override
      public void consume(NodeJsInterpreter interpreter) {
        // tryCast gives null for a non-remote interpreter, which leads to the field being hidden
        // below.
        NodeJsRemoteInterpreter remoteInterpreter = NodeJsRemoteInterpreter.tryCast(interpreter);
        if (remoteInterpreter != null) {
          try {
            // The lookup uses the non-null project, so a web-deployment interpreter whose server
            // configuration is gone throws here. The message goes to errorConsumer and the field
            // is left as it was.
            RemoteSdkAdditionalData data = getRemoteSdkAdditionalData(project, remoteInterpreter.getRemoteUrl());
            CredentialsType type = data.getRemoteConnectionType();
            // Connection types that report no browsing hide the field. Other types point the field
            // at the connection's id and data, provided connection credentials exist.
            if (type instanceof CredentialsTypeEx && !((CredentialsTypeEx)type).isBrowsingAvailable()) {
              field.clearAndHide();
            }
            else {
              if (data.connectionCredentials() != null) {
                field.updateServerId(data.connectionCredentials().getId(), data);
              }
            }
          }
          catch (ExecutionException e) {
            errorConsumer.consume(e.getMessage());
          }
        }
        else {
          field.clearAndHide();
        }
      }
    };

    return Pair.create(field.getField(), changesListener);
  }
}
