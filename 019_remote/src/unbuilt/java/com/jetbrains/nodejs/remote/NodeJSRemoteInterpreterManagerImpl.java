/*
 * Keeps remote Node.js interpreters in a RemoteInterpreters store and lets the user create, edit
 * and delete them through a dialog. It resolves an interpreter id to its stored SDK data and
 * credentials, comparing ids in system-independent form. For web-deployment connections, data is
 * returned only if the project still has a matching SFTP server config. Processes run through an
 * SSH session whose handler opens local tunnels for the debug and profiling ports when the process
 * starts and removes them when it is about to terminate. It also builds path mappings, file
 * transfers and a mappings UI field that follows the selected interpreter.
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
import com.intellij.util.Consumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.SmartList;
import com.intellij.util.text.SemVer;
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.plugins.remotesdk.RemoteSdkCredentialsProducerImpl;
import com.jetbrains.plugins.remotesdk.RemoteSdkUtil;
import com.jetbrains.plugins.remotesdk.SdkSessionManager;
import com.jetbrains.plugins.remotesdk.transport.JschProcess;
import com.jetbrains.plugins.remotesdk.transport.SshRemoteSession;
import com.jetbrains.plugins.remotesdk.ui.MappingsGatherer;
import com.jetbrains.plugins.remotesdk.ui.RemoteMappingsField;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.transport.SshTransportException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JEditorPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each lookup, addition and removal goes through the injected store, so this manager holds no
 * interpreter state of its own.
 */
public class NodeJSRemoteInterpreterManagerImpl extends NodeJSRemoteInterpreterManager {
  private static final Logger LOG = RareLogger.wrap(Logger.getInstance("#com.jetbrains.nodejs.remote.NodeJSRemoteInterpreterManagerImpl"), false);
  /**
   * Key passed to both MappingsGatherer and RemoteMappingsField, so gathered and displayed
   * mappings use the same name.
   */
  public static final String NODE_JS = "NodeJS";
  private final RemoteInterpreters myInterpreters;

  public NodeJSRemoteInterpreterManagerImpl(RemoteInterpreters interpreters) {
    myInterpreters = interpreters;
  }

  /**
   * Wraps the given conversion function and connection wrapper in the remote-sdk producer
   * implementation; the boolean flag is passed through unchanged.
   */
  public RemoteSdkCredentialsProducer<NodeJSRemoteSdkCredentials> getRemoteSdkCredentialsProducer(Function<RemoteCredentials, NodeJSRemoteSdkCredentials> function,
                                                                                                  RemoteConnectionCredentialsWrapper wrapper) {
    return new RemoteSdkCredentialsProducerImpl<>(function, wrapper, true);
  }

  /**
   * Existing ids are handed to the dialog before it opens; on OK the new data is stored and its id
   * returned, on cancel null is returned and nothing is stored.
   */
  @Nullable
  public String createRemoteInterpreter(Project project) {
    CreateRemoteNodeJSInterpreterDialog dialog = new CreateRemoteNodeJSInterpreterDialog(project);
    dialog.setExistingSdks(getRemoteInterpreters());
    if (dialog.showAndGet()) {
      NodeJSRemoteSdkAdditionalData data = dialog.getData();
      myInterpreters.add(data);
      return data.getSdkId();
    }
    return null;
  }

  @Override
  public List<String> getRemoteInterpreters() {
    List<NodeJSRemoteSdkAdditionalData> interpreters = myInterpreters.getInterpreters();
    // An empty store yields the shared immutable empty list rather than a fresh list.
    if (interpreters.isEmpty()) return Collections.emptyList();
    List<String> result = new ArrayList<>();
    for (NodeJSRemoteSdkAdditionalData interpreter : interpreters) {
      result.add(interpreter.getSdkId());
    }
    return result;
  }

  public List<Pair<String, SemVer>> getRemoteInterpretersWithVersions() {
    List<NodeJSRemoteSdkAdditionalData> interpreters = myInterpreters.getInterpreters();
    if (interpreters.isEmpty()) return Collections.emptyList();
    List<Pair<String, SemVer>> result = new ArrayList<>();
    for (NodeJSRemoteSdkAdditionalData interpreter : interpreters) {
      // A version string that does not parse becomes SemVer.UNKNOWN, so every entry carries a
      // non-null version.
      SemVer ver = ObjectUtils.notNull(SemVer.parseFromText(interpreter.getVersionString()), SemVer.UNKNOWN);
      result.add(Pair.create(interpreter.getSdkId(), ver));
    }
    return result;
  }

  /**
   * Reads only the version string stored with the interpreter and makes no remote call. Because
   * the project is null, no deployment check runs, and an unknown id yields UNKNOWN instead of an
   * exception.
   */
  @NotNull
  public SemVer getNodeVersionCached(@NotNull String interpreterId) {
    SemVer ver;
    try {
      String versionString = ((NodeJSRemoteSdkAdditionalData)getRemoteSdkAdditionalData(null, interpreterId)).getVersionString();
      ver = ObjectUtils.notNull(SemVer.parseFromText(versionString), SemVer.UNKNOWN);
    }
    catch (ExecutionException e) {
      return SemVer.UNKNOWN;
    }
    return ver;
  }

  /**
   * Runs "<interpreterPath> -v" on the remote host; a non-zero exit code is logged with stderr and
   * reported as UNKNOWN.
   */
  @Override
  public SemVer getNodeVersion(@Nullable Project project, NodeJSRemoteSdkCredentials credentials) throws RemoteSdkException, InterruptedException {
    GeneralCommandLine commandLine = new GeneralCommandLine(credentials.getInterpreterPath(), "-v");
    ProcessOutput output = RemoteSdkUtil.getProcessOutput(project, credentials, commandLine);
    if (output.getExitCode() != 0) {
      LOG.info("Can not get node version for path: " + credentials.getInterpreterPath() + ", process exit code = " + output.getExitCode() +
               "\n" + output.getStderr());
      return SemVer.UNKNOWN;
    }
    final String versionString = output.getStdout().trim();
    // Node prints its version with a leading "v". For example, output "v8.11.3\n" is trimmed to
    // "v8.11.3", and stripping the "v" gives "8.11.3" to parse.
    return SemVer.parseFromText(versionString.startsWith("v") ? versionString.substring(1) : versionString);
  }

  /**
   * Converts the credentials lookup's ExecutionException into RemoteSdkException with the same
   * message, so callers handle one checked exception type; an unknown id throws the not-found
   * exception.
   */
  @NotNull
  public NodeJSRemoteSdkCredentials getCredentialsById(@NotNull String interpreterId) throws RemoteSdkException, InterruptedException {
    NodeJSRemoteSdkAdditionalData data = getRemoteSdkAdditionalDataImpl(interpreterId);
    if (data != null) {
      try {
        return data.getRemoteSdkCredentials();
      }
      catch (ExecutionException e) {
        throw new RemoteSdkException(e.getMessage(), e);
      }
    }
    else {
      throw remoteInterpreterNotFound(interpreterId);
    }
  }

  @Override
  @NotNull
  public RemoteSdkAdditionalData getRemoteSdkAdditionalData(@Nullable Project project, @NotNull String interpreterId)
    throws ExecutionException {
    RemoteSdkAdditionalData data = getRemoteSdkAdditionalDataImpl(interpreterId);
    if (data != null) {
      // The deployment check runs only when a project is given, because the server list is per
      // project; without a project the stored data is returned as is.
      if (project != null && data.getRemoteConnectionType() == CredentialsType.WEB_DEPLOYMENT) {
        return checkDeploymentExists(project, interpreterId, data);
      }
      else {
        return data;
      }
    }
    else {
      throw remoteInterpreterNotFound(interpreterId);
    }
  }

  /**
   * Returns data only if its web-deployment server config id matches a config in the project's
   * SFTP server list; otherwise it throws.
   */
  @NotNull
  private RemoteSdkAdditionalData checkDeploymentExists(@Nullable Project project, @NotNull String interpreterId, RemoteSdkAdditionalData data) throws ExecutionException {
    final Ref<WebDeploymentCredentialsHolder> holder = Ref.create();
    // switchType calls the WebDeployment case only for web-deployment credentials, so for any
    // other kind the holder stays null and the method falls through to the exception.
    data.connectionCredentials().switchType(new CredentialsCase.WebDeployment() {
      @Override
      public void process(WebDeploymentCredentialsHolder credentials) {
        holder.set(credentials);
      }
    });
    if (!holder.isNull()) {
      String serverConfigId = holder.get().getWebServerConfigId();
      List<WebServerConfig> list = RemoteSdkUtil.getSftpServerList(project);
      for (WebServerConfig config : list) {
        // Comparing.equal tolerates a null id on either side.
        if (Comparing.equal(config.getId(), serverConfigId)) {
          return data;
        }
      }
    }
    throw new RemoteSdkException("There is no deployment configuration for remote interpreter " + interpreterId);
  }

  /**
   * Both ids are converted to system-independent form before comparing, so "C:\\node\\bin" and
   * "C:/node/bin" match. The first match in store order wins, and null means not found.
   */
  @Nullable
  private NodeJSRemoteSdkAdditionalData getRemoteSdkAdditionalDataImpl(@NotNull String interpreterId) {
    final String systemIndependentId = FileUtil.toSystemIndependentName(interpreterId);
    for (NodeJSRemoteSdkAdditionalData data : myInterpreters.getInterpreters()) {
      if (StringUtil.equals(FileUtil.toSystemIndependentName(data.getSdkId()), systemIndependentId)) {
        return data;
      }
    }
    return null;
  }

  /**
   * A negative port means that port is unused. For example, debugPort 5858 and profilingPort -1
   * give the list [5858], and both negative give an empty list and no tunnels.
   */
  @NotNull
  public OSProcessHandler createProcessHandler(@NotNull Project project, @NotNull final GeneralCommandLine commandLine, @NotNull String interpreterId, int debugPort, int profilingPort) throws InterruptedException, RemoteSdkException {
    List<Integer> ports = new SmartList<>();
    if (debugPort >= 0) {
      ports.add(debugPort);
    }
    if (profilingPort >= 0) {
      ports.add(profilingPort);
    }
    return createProcessHandler(project, commandLine, interpreterId, ports);
  }

  @NotNull
  @Override
  public OSProcessHandler createProcessHandler(@NotNull final Project project, @NotNull GeneralCommandLine commandLine, @NotNull String interpreterId, @NotNull final List<Integer> ports)
    throws InterruptedException, RemoteSdkException {
    NodeJSRemoteSdkCredentials credentials = getCredentialsById(interpreterId);
    // The session is checked before use and is the one that later carries the tunnels for this
    // process.
    final SshRemoteSession runProcessSession = SdkSessionManager.checkConnectionAndGetSession(project, credentials);

    final JschProcess process = RemoteSdkUtil.createRemoteProcess(runProcessSession, commandLine, true, false, true);
    final KillableColoredProcessHandler handler = new KillableColoredProcessHandler(process, commandLine.getCommandLineString());
    // Tunnels are tied to the handler's lifecycle: they are opened only after the process has
    // started and closed just before it terminates.
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void startNotified(ProcessEvent event) {
        try {
          for (Integer port : ports) {
            // Each port is forwarded with the same number on both ends to localhost, so a debugger
            // attaching locally reaches the remote port of the same number.
            runProcessSession.addLocalTunnel(port, "localhost", port);
          }
        }
        catch (SshTransportException e) {
          String error = "Unable to forward port: " + e.getMessage();
          //noinspection ConstantConditions
          NodeUIUtil.balloonInfo(project, error, null, MessageType.WARNING);
          LOG.info(error, e);
          handler.killProcess();
        }
      }

      @Override
      public void processWillTerminate(ProcessEvent event, boolean willBeDestroyed) {
        // Removal runs before termination while the session is still in use. A failure only warns
        // and logs; it does not stop termination.
        try {
          for (Integer port : ports) {
            runProcessSession.removeLocalTunnel(port);
          }
        }
        catch (SshTransportException e) {
          String error = "Unable to remove port forwarding: " + e.getMessage();
          NodeUIUtil.balloonInfo(project, error, null, MessageType.WARNING);
          LOG.info(error, e);
        }
      }
    });
    return handler;
  }


  @NotNull
  private static RemoteSdkException remoteInterpreterNotFound(@NotNull String interpreterId) {
    return new RemoteSdkException("Remote interpreter " + interpreterId + " is not found.");
  }

  /**
   * Gathers mappings under the NodeJS key, leaving out disabled ones and including user-defined
   * ones. An interruption is rethrown as ExecutionException, the only checked type this method
   * declares.
   */
  @NotNull
  @Override
  public PathMappingSettings setupMappings(@NotNull Project project, @NotNull RemoteSdkAdditionalData data)
    throws ExecutionException {
    final List<PathMappingSettings.PathMapping> list;
    try {
      list = new MappingsGatherer(project, data, NODE_JS).addDisabled(false).addUserDefined(true).assemble();
    }
    catch (InterruptedException e) {
      throw new ExecutionException(e);
    }
    return new PathMappingSettings(list);
  }

  /**
   * True for SSH-host and web-deployment connections; getFileTransfer passes the negation as the
   * transfer's last argument.
   */
  private static boolean notMappedInternally(@NotNull RemoteSdkAdditionalData data) {
    return CredentialsType.SSH_HOST.equals(data.getRemoteConnectionType()) ||
           CredentialsType.WEB_DEPLOYMENT.equals(data.getRemoteConnectionType());
  }


  /**
   * Builds the mappings first, then creates a transfer from helper settings derived from the
   * data's credentials, with a null second argument.
   */
  @NotNull
  @Override
  public NodeFileTransfer getFileTransfer(@NotNull Project project, @NotNull RemoteSdkAdditionalData data)
    throws ExecutionException {
    final PathMappingSettings pathMappingSettings;
    try {
      pathMappingSettings = setupMappings(project, data);
      return new NodeRemoteTransferImpl(
        project, null,
        RemoteSdkUtil.newHelpersTransferConfigFromRemoteCredentials(data.getRemoteSdkCredentials(false)), 
        pathMappingSettings, !notMappedInternally(data));
    }
    catch (InterruptedException e) {
      throw new ExecutionException(e);
    }
  }

  /**
   * Resolves data with the project given, so a web-deployment interpreter whose server config is
   * gone throws before any chooser opens.
   */
  @Nullable
  public String chooseRemoteFile(Project project, @NotNull String interpreterId, boolean foldersOnly) throws InterruptedException, ExecutionException {
    return chooseRemoteFile(project, getRemoteSdkAdditionalData(project, interpreterId), foldersOnly);
  }

  @Nullable
  public String chooseRemoteFile(Project project, @NotNull RemoteSdkAdditionalData data, boolean foldersOnly)
    throws ExecutionException, InterruptedException {
    return RemoteSdkUtil.chooseRemoteFile(project, data.getRemoteSdkCredentials(false), foldersOnly);
  }

  public void deleteRemoteInterpreter(String id) {
    myInterpreters.delete(id);
  }

  /**
   * The edited id is removed from the list given to the dialog, so the interpreter's own current
   * id is not among the existing ones. The id returned may differ from the one passed in.
   */
  public String editRemoteInterpreter(Project project, String id) {
    CreateRemoteNodeJSInterpreterDialog dialog = new CreateRemoteNodeJSInterpreterDialog(project);
    List<String> interpreters = getRemoteInterpreters();
    interpreters.remove(id);
    dialog.setExistingSdks(interpreters);
    final NodeJSRemoteSdkAdditionalData existing = getRemoteSdkAdditionalDataImpl(id);
    if (existing != null) {
      // If the dialog cannot be reset from the stored data, it is never shown and is disposed
      // here, as it is when the id is unknown.
      boolean reset = dialog.reset(existing);
      if (reset) {
        if (dialog.showAndGet()) {
          NodeJSRemoteSdkAdditionalData data = dialog.getData();
          if (existing != null) {
            // The old entry is deleted before the edited data is added, so an unchanged id is not
            // stored twice.
            myInterpreters.delete(existing.getSdkId());
          }
          myInterpreters.add(data);
          return data.getSdkId();
        }
      }
      else {
        Disposer.dispose(dialog.getDisposable());
      }
    }
    else {
      Disposer.dispose(dialog.getDisposable());
    }
    return null;
  }

  /**
   * Returns the mappings field and a listener to be called whenever the chosen interpreter
   * changes; the listener points the field at the interpreter's server or hides it.
   */
  @Override
  public Pair<TextFieldWithBrowseButton, Consumer<NodeJsInterpreter>> createRemoteMappingsField(@NotNull final Project project,
                                                                                                @NotNull Disposable parentDisposable,
                                                                                                @NotNull final Consumer<String> errorConsumer) {
    final RemoteMappingsField field = new RemoteMappingsField(project, NODE_JS, errorConsumer, parentDisposable) {
      @Override
      public @NotNull JComponent getDescriptionComponent(@NotNull String credentialName) {
        // getRGB packs alpha into the top byte, so substring(2) drops it; for example, 0xFF808080
        // gives "ff808080" and then "808080" for the CSS color.
        JEditorPane editorPane = SwingHelper.createHtmlLabel(
          "<a href=\"#\">Path mappings</a> <font style=\"color:#" +
          Integer.toHexString(UIUtil.getInactiveTextColor().getRGB()).substring(2) + "\">for Run/Debug Configurations on " + credentialName + "</font>",
          null, event -> HelpManager.getInstance().invokeHelp("remote.mappings"));
        return editorPane;
      }
    };

    Consumer<NodeJsInterpreter> changesListener = nodeJsInterpreter -> {
      // tryCast returns null for any non-remote interpreter, and the field is then cleared and
      // hidden.
      NodeJsRemoteInterpreter interpreter = NodeJsRemoteInterpreter.tryCast(nodeJsInterpreter);
      if (interpreter != null) {
        try {
          final RemoteSdkAdditionalData data = getRemoteSdkAdditionalData(project, interpreter.getReferenceName());
          CredentialsType type = data.getRemoteConnectionType();
          // Types that are not CredentialsTypeEx count as browsable; only an extended type that
          // reports no browsing hides the field.
          if (!(type instanceof CredentialsTypeEx) || ((CredentialsTypeEx)type).isBrowsingAvailable()) {
            if (data.connectionCredentials() != null) {
              field.updateServerId(data.connectionCredentials().getId(), data);
            }
          }
          else {
            field.clearAndHide();
          }
        }
        catch (ExecutionException e) {
          // A failed lookup, such as a missing interpreter or deployment config, is passed to the
          // error consumer and leaves the field unchanged.
          errorConsumer.consume(e.getMessage());
        }
      }
      else {
        field.clearAndHide();
      }
    };

    return Pair.create(field.getField(), changesListener);
  }
}
