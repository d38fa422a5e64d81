/*
 * Shows a banner at the top of editors when the copy of an open local file on the default
 * deployment server has changed, been deleted, is too large to compare, or could not be checked.
 * Editor selection events and deployment config events lead to updateNotifications. On the UI
 * thread it collects the affected open files, gives each a new version number and starts a
 * cancellable background task. The task opens a remote connection, compares the remote file with
 * the stored base revision and with the local file, and yields a panel creator. On success or
 * cancel the resulting panel replaces any earlier one in every editor of that file, unless a newer
 * check has started meanwhile. Per-file version numbers and per-editor panels live in user data
 * guarded by LOCK, and a shared failure counter throttles error balloons; the public static
 * helpers compare files to revisions and store revisions.
 */
package com.jetbrains.plugins.webDeployment.conflicts;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ssh.interaction.ConnectionOwnerFactory;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.plugins.webDeployment.CustomFileSystemException;
import com.jetbrains.plugins.webDeployment.DeploymentConfigChangeListener;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTrackerBase;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.FileTransferUtil;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnectionManager;
import com.jetbrains.plugins.webDeployment.ui.DeploymentNotifier;
import com.jetbrains.plugins.webDeployment.ui.FileTransferToolWindow;
import com.jetbrains.plugins.webDeployment.ui.PublishOptionsConfigurable;
import com.jetbrains.plugins.webDeployment.ui.auth.AuthHelper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.event.HyperlinkEvent;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-project component reached through getInstance; its listeners are subscribed only in
 * projectOpened, so editor and config events are followed only after that call.
 */
public class RemoteChangeNotifier implements ProjectComponent {
  private static final Logger LOG = Logger.getInstance(RemoteChangeNotifier.class);
  /**
   * Key on each FileEditor holding the panel it currently shows, so the next update can remove
   * that panel before adding another.
   */
  private static final Key<EditorNotificationPanel> PANEL_KEY = Key.create("remoteFilesConflictsPanel");
  /**
   * Key on each VirtualFile holding a counter that starts at 0 and grows by one per started check;
   * a finished check whose number is below the current one is discarded.
   */
  private static final Key<Integer> VERSION_KEY = Key.create("remoteFilesConflictsVersion");

  @NonNls private static final String REMOTE_FILES_MERGING_TOOL_WINDOW_GROUP = "Remote files merging";

  @NotNull private final Project myProject;
  /**
   * Local files already checked since they were first selected; a file is checked again only after
   * all its editors close and it is selected anew.
   */
  private final Set<VirtualFile> myOpenFiles = new HashSet<VirtualFile>();
  /**
   * Number of consecutive failed checks: the value 1 triggers the error balloon, 10 triggers the
   * hint about settings, and any successful check resets it to 0.
   */
  private final AtomicInteger myFailureReported = new AtomicInteger(0);
  /**
   * Guards the version counters and the panel swaps, which are reached both from UI calls and from
   * background task callbacks.
   */
  private final Object LOCK = new Object();

  public static RemoteChangeNotifier getInstance(@NotNull Project project) {
    return project.getComponent(RemoteChangeNotifier.class);
  }

  protected RemoteChangeNotifier(@NotNull Project project) {
    myProject = project;
  }

  public void projectOpened() {
    final MessageBusConnection connection = myProject.getMessageBus().connect();
    connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {
      @Override
      public void fileClosed(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
        // The file is dropped only when no editor is left for it, so closing one of two split
        // editors does not cause a new remote check on the next selection.
        if (PublishConfig.getInstance(myProject).isNotifyRemoteChanges() && source.getAllEditors(file).length == 0) {
          myOpenFiles.remove(file);
        }
      }

      @Override
      public void selectionChanged(@NotNull FileEditorManagerEvent event) {
        if (PublishConfig.getInstance(myProject).isNotifyRemoteChanges()) {
          final VirtualFile newFile = event.getNewFile();
          // Files outside the local file system have no deployment mapping to check, so they are
          // ignored.
          if (newFile == null || !newFile.isInLocalFileSystem()) return;
          // add returns false for a file already in the set, so switching between tabs does not
          // start a new remote check every time.
          if (myOpenFiles.add(newFile)) {
            updateNotifications(newFile);
          }
        }
      }
    });
    connection.subscribe(WebDeploymentTopics.DEPLOYMENT_CONFIG, new DeploymentConfigChangeListener() {
      @Override
      public void deploymentConfigChanged() {
        update();
      }

      @Override
      public void optionsChanged() {
        update();
      }

      @Override
      public void excludedPathsChanged() {
        update();
      }

      // Rechecks every open file, since a new server, mapping or exclusion can change the result;
      // when notifications are off the checks return no creator, which removes the panels.
      // Clearing the set then makes each file be checked again on selection once notifications are
      // turned back on.
      private void update() {
        for (VirtualFile file : FileEditorManager.getInstance(myProject).getOpenFiles()) {
          updateNotifications(file);
        }
        if (!PublishConfig.getInstance(myProject).isNotifyRemoteChanges()) {
          myOpenFiles.clear();
        }
      }
    });
  }

  /**
   * Maps a remote item back to local files and refreshes their banners, but only for the default
   * server. Besides the nearest mapping of the item itself, it also refreshes the local roots of
   * mappings that lie below the remote item, for example several mapped subfolders inside an
   * uploaded remote directory.
   */
  public void updateNotificationsForRemoteItem(@NotNull final FileObject fileObject,
                                               final PublishConfig config,
                                               final Deployable serverConfig) throws FileSystemException {
    // Banners always compare against the default server, so events for any other server are
    // ignored.
    if (!StringUtil.equals(serverConfig.getId(), config.getDefaultServerIdAndName().getFirst()))  return;

    final Pair<DeploymentPathMapping, Boolean> firstMapping = config.getNearestMappingDeploy2Local(fileObject, false, serverConfig);
    if (firstMapping.getFirst() != null) {
      final FileObject local = firstMapping.getFirst().mapToLocalFile(fileObject, serverConfig);
      updateNotificationsForLocalItem(local);
    }
    final Pair<List<DeploymentPathMapping>, Boolean> mappings = config.getChildMappingsDeploy2Local(fileObject, serverConfig);
    for (DeploymentPathMapping mapping : mappings.getFirst()) {
      // A mapping whose local root cannot be resolved is skipped.
      final FileObject localRoot = DeploymentPathUtils.getLocalFile(mapping.getLocalPath());
      if (localRoot != null) {
        updateNotificationsForLocalItem(localRoot);
      }
    }
  }

  /**
   * Variant for transfer operations: the server and config come from the context, and only the
   * default server is handled.
   */
  public void updateNotificationsForLocalItem(@NotNull final FileObject fileObject,
                                              @NotNull final ExecutionContext context) throws FileSystemException {
    if (!StringUtil.equals(context.getServer().getId(), context.getConfig().getDefaultServerIdAndName().getFirst()))  return;

    updateNotificationsForLocalItem(fileObject);
  }

  private void updateNotificationsForLocalItem(@NotNull final FileObject fileObject) throws FileSystemException {
    // Converts the VFS2 URL into an IntelliJ VirtualFile; files the IDE file system does not know
    // are skipped.
    final VirtualFile fileByURL = VfsUtil.findFileByURL(fileObject.getURL());
    if (fileByURL != null) {
      updateNotifications(fileByURL);
    }
  }


  /**
   * Same default-server filter as the other public entry points, for callers that already hold a
   * VirtualFile.
   */
  public void updateNotifications(@NotNull VirtualFile file, @NotNull PublishConfig publishConfig, @NotNull Deployable server) {
    if (!StringUtil.equals(server.getId(), publishConfig.getDefaultServerIdAndName().getFirst()))  return;

    updateNotifications(file);
  }

  /**
   * Runs its work on the event dispatch thread, scheduling it with invokeLater when called from
   * elsewhere. A directory stands for every open file below it (the directory itself counts too,
   * since the check is not strict), while a plain file is handled only if it is open. Each
   * selected file gets its own background task.
   */
  private void updateNotifications(@NotNull final VirtualFile file) {
    final Runnable action = () -> {
      // The project may have been disposed between invokeLater and the run.
      if (myProject.isDisposed()) return;
      final String defaultServerId = PublishConfig.getInstance(myProject).getDefaultServerIdAndName().getFirst();
      // Without a default server there is nothing to compare against, and existing panels are left
      // as they are.
      if (defaultServerId == null) return;
      final WebServerConfig serverConfig = WebServersConfigManager.getInstance(myProject).findServer(defaultServerId);
      if (serverConfig == null) return;
      final Deployable deployable = Deployable.create(serverConfig);
      final List<VirtualFile> files = new ArrayList<>();
      if (file.isDirectory()) {
        for (VirtualFile vFile : FileEditorManager.getInstance(myProject).getOpenFiles()) {
          if (VfsUtilCore.isAncestor(file, vFile, false)) {
            files.add(vFile);
          }
        }
      } else if (FileEditorManager.getInstance(myProject).isFileOpen(file)) {
        files.add(file);
      }
      for (VirtualFile currentFile : files) {
        String title = WDBundle.message("progress.title.for.change.notifier", currentFile.getPresentableName());
        // The version is taken before the task starts. For example, two quick calls for one file
        // get versions 3 and 4; if task 3 finishes last, 3 < 4 and its panel is dropped.
        final int version = incAndGetNotificationVersion(currentFile);
        // Backgroundable task: run executes off the UI thread and may block on the network, while
        // onSuccess and onCancel run afterwards on the UI thread.
        ProgressManager.getInstance().run(new Task.Backgroundable(myProject, title, true) {
          private RemoteChangeNotificationPanelCreator myCreator;
          @Override
          public void run(@NotNull final ProgressIndicator pi) {
            myCreator = getNotificationCreator(currentFile, pi, deployable);
          }

          @Override
          public void onCancel() {
            if (myProject.isDisposed()) return;
            // On cancel a Cancel panel is shown instead of leaving an outdated result; it gets a
            // fresh Deployable built from serverConfig.
            myCreator = new RemoteChangeNotificationPanelCreator.Cancel(currentFile, myProject,
                                                                       PublishConfig.getInstance(myProject), Deployable.create(
                serverConfig));
            updateNotificationForAllEditors(currentFile, myCreator, version);
          }

          @Override
          public void onSuccess() {
            // A null creator, meaning nothing to report, removes any existing panel from the
            // file's editors.
            updateNotificationForAllEditors(currentFile, myCreator, version);
          }
        });
      }
    };
    if (!ApplicationManager.getApplication().isDispatchThread()) {
      ApplicationManager.getApplication().invokeLater(action);
    } else {
      action.run();
    }
  }

  /**
   * Under LOCK, results older than the file's current version are dropped. Each editor of the file
   * gets its own panel from the creator, because a Swing component can sit in only one container.
   */
  private void updateNotificationForAllEditors(@NotNull final VirtualFile file,
                                               @Nullable final RemoteChangeNotificationPanelCreator creator,
                                               final int version) {
    synchronized (LOCK) {
      if (version < getNotificationVersion(file)) return;
      if (myProject.isDisposed()) return;
      for (FileEditor editor : FileEditorManager.getInstance(myProject).getAllEditors(file)) {
        updateNotificationForTheEditor(editor, creator == null ? null : creator.createPanel(editor));
      }
    }
  }

  /**
   * Returns 0 on the first call for a file, then 1, 2 and so on; the check and the update run
   * under LOCK as one step.
   */
  private int incAndGetNotificationVersion(final VirtualFile file) {
    synchronized (LOCK) {
      Integer version = file.getUserData(VERSION_KEY);
      if (version == null) {
        version = 0;
      } else {
        version = version + 1;
      }
      file.putUserData(VERSION_KEY, version);
      return version;
    }
  }

  /**
   * A missing value is stored and returned as 0, which matches the first number handed out by
   * incAndGetNotificationVersion.
   */
  private int getNotificationVersion(final VirtualFile file) {
    synchronized (LOCK) {
      Integer version = file.getUserData(VERSION_KEY);
      if (version == null) {
        version = 0;
        file.putUserData(VERSION_KEY, version);
      }
      return version;
    }
  }

  /**
   * Removes this component's panel from one editor without starting a new check.
   */
  public void hideNotification(@NotNull FileEditor editor) {
    updateNotificationForTheEditor(editor, null);
  }

  /**
   * The previous panel is always removed first, so an editor shows at most one banner; a null
   * component leaves the editor with none and clears the key.
   */
  private void updateNotificationForTheEditor(@NotNull final FileEditor editor, @Nullable EditorNotificationPanel component) {
    synchronized (LOCK) {
      final EditorNotificationPanel old = editor.getUserData(PANEL_KEY);
      if (old != null) {
        LOG.debug("old " + old);
        FileEditorManager.getInstance(myProject).removeTopComponent(editor, old);
      }
      if (component != null) {
        LOG.debug("new "+ component);
        FileEditorManager.getInstance(myProject).addTopComponent(editor, component);
        editor.putUserData(PANEL_KEY, component);
      } else {
        editor.putUserData(PANEL_KEY, null);
      }
    }
  }

  /**
   * Runs inside the background task. Returns null, meaning no banner, when notifications are off,
   * the server needs no transfer or fails fast validation, no mapping covers the file, a remote
   * exclusion covers its path, credentials are not available, the remote is unchanged, the check
   * is cancelled, or an error occurs. Otherwise it returns a Delete, TooLargeFile or Update
   * creator.
   */
  @Nullable
  private RemoteChangeNotificationPanelCreator getNotificationCreator(@NotNull final VirtualFile file,
                                                                      @NotNull final ProgressIndicator pi,
                                                                      @NotNull final Deployable serverConfig) {
    if (!PublishConfig.getInstance(myProject).isNotifyRemoteChanges()) return null;
    // While notifications are on, the prompt mode is expected not to be NONE;
    // compareFilesAndCreateRevisionIfEqual throws for NONE.
    assert PublishConfig.getInstance(myProject).getPromptOnRemoteOverwrite() != PublishConfig.PromptOnRemoteOverwrite.NONE;

    // Only servers that need a transfer and pass quick validation are checked.
    if (!(serverConfig.needsTransfer() && (serverConfig.validateFastInternal() == null)))  return null;

    // Base revision recorded at the last sync for this path and server; it may be null when none
    // was stored.
    final DeploymentRevisionTracker.Revision revision = ProjectDeploymentRevisionTracker.getInstance(myProject).getBaseRevision(
      file.getPath(), serverConfig);
    final DeploymentPathMapping mapping =
      PublishConfig.getInstance(myProject).getNearestMappingForLocal(file.getPath(), false, true, false, serverConfig).getFirst();
    if (mapping == null) return null;
    final WebServerConfig.RemotePath remotePath = mapping.mapToDeployPath(file.getPath(), serverConfig);
    // Only remote-side exclusions are tested here, against the mapped remote path.
    for (ExcludedPath excludedPath : PublishConfig.getInstance(myProject).getExcludedPaths(serverConfig.getId())) {
      if (! excludedPath.isLocal() && excludedPath.isParentForRemotePath(remotePath, serverConfig)) {
        return null;
      }
    }
    if (!AuthHelper.ensureAuthSpecified(serverConfig, myProject)) return null;
    // The lambda cannot assign local variables, so the result and any IOException leave it through
    // Refs; errors are then reported after the connection has been released.
    final Ref<RemoteChangeNotificationPanelCreator> resultRef = new Ref<RemoteChangeNotificationPanelCreator>();
    final Ref<IOException> exceptionRef = new Ref<IOException>();

    RemoteConnection connection = null;
    try {
      connection = RemoteConnectionManager.getInstance()
        .openConnection(ConnectionOwnerFactory.createConnectionOwner(myProject), WDBundle.message("browse.0", remotePath.path), serverConfig,
                        FileTransferConfig.Origin.Default, null, pi);
      final RemoteConnection finalConnection = connection;
      connection.executeServerOperation(() -> {
        final FileObject remoteFile = PublishUtils.findFile(finalConnection, remotePath, serverConfig);
        if (remoteFile != null) {
          // The parent is refreshed as well so that a deletion on the server shows up in exists().
          remoteFile.refresh(); // remove caching
          FileObject parent = remoteFile.getParent();
          if (parent != null) {
            parent.refresh();
          }
        }
        // A cancel between remote calls leaves resultRef empty, so the method returns null.
        if (pi.isCanceled()) return;
        try {
          // A missing remote file yields a Delete creator.
          if (remoteFile == null || (! remoteFile.exists())) {
            resultRef.set(new RemoteChangeNotificationPanelCreator.Delete(file, serverConfig, myProject));
            return;
          }
          if (pi.isCanceled()) return;
          // Files above MAX_FILE_SIZE get a TooLargeFile creator without their content being
          // downloaded.
          if (remoteFile.getContent().getSize() > DeploymentRevisionTrackerBase.MAX_FILE_SIZE) {
            resultRef.set(new RemoteChangeNotificationPanelCreator.TooLargeFile(file, serverConfig, myProject, remoteFile, mapping));
            return;
          }
          if (pi.isCanceled() || myProject.isDisposed()) return;
          // A true result means the remote differs from the base revision, or there is no base,
          // and the local file differs from the remote; only then is an Update creator made. A
          // false result may still have stored a new base revision as a side effect.
          final boolean equalToBase = isRemoteFileChangedAndLocalFileDifferentFromRemote(
            myProject, remoteFile, file, serverConfig, revision,
            PublishConfig.getInstance(myProject).getPromptOnRemoteOverwrite(), pi);
          if (!equalToBase) {
            LOG.debug("Changed: false; file: " + remoteFile.getName().getPath());
            return;
          }
          LOG.debug("Changed: true; file: " + remoteFile.getName().getPath());
          resultRef.set(new RemoteChangeNotificationPanelCreator.Update(file, serverConfig, PublishConfig.getInstance(myProject), revision,
                                                                        myProject));
        } catch (IOException e) {
          exceptionRef.set(e);
        }
      }, pi);
    }
    catch (FileSystemException e) {
      // Each failure is printed to the console, but the balloon appears only for the first failure
      // of a streak (reports == 1).
      final int reports = myFailureReported.incrementAndGet();
      showErrorMessage(
        WDBundle.message("operation.failed", WDBundle.message("error.message.remote.file.0.loading", remotePath),
                         StringUtil.decapitalize(PublishUtils.getMessage(e, true))), serverConfig, myProject,
        PublishConfig.getInstance(myProject),
        reports == 1);
      complainOnFailures(reports, myProject, serverConfig, StringUtil.decapitalize(PublishUtils.getMessage(e, true)));

      // For authentication failures this may lead to a login prompt.
      PublishUtils.showLoginDialogAfterAuthFail(e, serverConfig);
      return null;
    } finally {
      if (connection != null) {
        // Released on every path, including after exceptions, since the finally block runs before
        // error reporting below.
        connection.release();
      }
    }
    // An IOException from the comparison is reported like a connection failure, with its own
    // message, and also counts toward the streak.
    if (! exceptionRef.isNull()) {
      final IOException e = exceptionRef.get();
      LOG.warn(e);
      final int reports = myFailureReported.incrementAndGet();
      showErrorMessage(WDBundle.message("failed.to.check.remote.file.0", remotePath.path,
                                        StringUtil.decapitalize(PublishUtils.getMessage(e, true))), serverConfig, myProject,
        PublishConfig.getInstance(myProject),
        reports == 1);
      complainOnFailures(reports, myProject, serverConfig, StringUtil.decapitalize(PublishUtils.getMessage(e, true)));
      return null;
    }
    // A completed check ends the failure streak, so the next failure shows a balloon again.
    myFailureReported.set(0);
    return resultRef.get();
  }

  /**
   * Without a base revision, the result is simply whether remote and local differ. With one, a
   * remote still equal to the base gives false; otherwise the result is whether local differs from
   * remote. Example: base "a", remote "b", local "a" gives true; base "a", remote "b", local "b"
   * gives false and records "b" as the new base.
   */
  private static boolean isRemoteFileChangedAndLocalFileDifferentFromRemote(@NotNull final Project project,
                                                                            @NotNull final FileObject remoteFile,
                                                                            @NotNull final VirtualFile local,
                                                                            final Deployable serverConfig,
                                                                            @Nullable final DeploymentRevisionTracker.Revision baseRevision,
                                                                            final PublishConfig.PromptOnRemoteOverwrite promptOnRemoteOverwrite,
                                                                            @Nullable final ProgressIndicator pi)
    throws IOException {
    if (baseRevision == null) {
      return ! compareFilesAndCreateRevisionIfEqual(project, remoteFile, local, serverConfig, promptOnRemoteOverwrite, pi);
    }
    final boolean remoteFileUnchanged = isFileEqualToRevision(remoteFile, serverConfig,
                                                              baseRevision, promptOnRemoteOverwrite, pi);
    if (remoteFileUnchanged) return false;

    return ! compareFilesAndCreateRevisionIfEqual(project, remoteFile, local, serverConfig, promptOnRemoteOverwrite, pi);
  }

  /**
   * Returns true when the local and remote files match under the given mode, and then stores the
   * local content as the new base revision with the remote timestamp, so later checks measure
   * against this synced state. Returns false if the local file cannot be resolved.
   */
  private static boolean compareFilesAndCreateRevisionIfEqual(final Project project,
                                                              final FileObject remoteFile,
                                                              final VirtualFile local, final Deployable serverConfig,
                                                              final PublishConfig.PromptOnRemoteOverwrite promptOnRemoteOverwrite,
                                                              @Nullable final ProgressIndicator pi) throws IOException {
    final FileObject localFile = DeploymentPathUtils.getLocalFile(local.getPath());
    if (localFile == null) {
      return false;
    }
    final FileContent remoteFileContent = remoteFile.getContent();
    final FileContent localFileContent = localFile.getContent();
    // Timestamp mode: the files are equal when their times differ by no more than the sum of both
    // file systems' accuracies and their sizes match; local content is read only to store the
    // revision.
    if (promptOnRemoteOverwrite == PublishConfig.PromptOnRemoteOverwrite.CHECK_TIMESTAMP) {
      final long currentRemoteTimestamp = remoteFileContent.getLastModifiedTime();
      final long currentLocalTimestamp = localFileContent.getLastModifiedTime();
      final boolean equal = TransferOperation.areTimestampsEqual(currentLocalTimestamp, currentRemoteTimestamp,
                                                                 localFile.getFileSystem().getLastModTimeAccuracy() +
                                                                 remoteFile.getFileSystem().getLastModTimeAccuracy())
        && localFileContent.getSize() == remoteFileContent.getSize();
      if (equal) {
        createRevision(project, local.getPath(), getContent(localFile, pi, true), currentRemoteTimestamp, serverConfig);
      }
      return equal;
    }
    else if (promptOnRemoteOverwrite == PublishConfig.PromptOnRemoteOverwrite.CHECK_CONTENT) {
      // Content mode: a size mismatch returns false before any download, and otherwise the full
      // bytes of both files are compared.
      if (remoteFileContent.getSize() != localFileContent.getSize()) return false;
      final byte[] remoteContent = getContent(remoteFile, pi, false);
      byte[] localContent = getContent(localFile, pi, true);
      final boolean equal = Arrays.equals(remoteContent, localContent);
      if (equal) {
        final long currentRemoteTimestamp = remoteFileContent.getLastModifiedTime();
        createRevision(project, local.getPath(), localContent, currentRemoteTimestamp, serverConfig);
      }
      return equal;

    } else {
      throw new IllegalStateException("PublishConfig.PromptOnRemoteOverwrite.NONE is not expected here");
    }
  }

  /**
   * Reads the whole file through FileTransferUtil; an IOException is logged and rethrown as
   * CustomFileSystemException, with a message naming the path and saying whether it is local or
   * remote.
   */
  public static byte[] getContent(final FileObject file, final ProgressIndicator pi, final boolean isLocal) throws CustomFileSystemException {
    try {
      return FileTransferUtil.getContent(file, pi);
    }
    catch (IOException e) {
      LOG.warn(e);
      throw new CustomFileSystemException(WDBundle.message(isLocal ? "failed.to.load.local.file.0.content" : "failed.to.load.remote.file.0.content", file.getName().getPath()));
    }
  }

  /**
   * Stores content as the base revision for path. Content above MAX_FILE_SIZE only logs a warning,
   * and a disposed project is skipped. A clone of the server is passed to the tracker, and the
   * Revision is built through a factory.
   */
  public static void createRevision(@NotNull final Project project,
                                    final String path,
                                    @NotNull final byte[] content,
                                    final long timestamp,
                                    @NotNull final Deployable server) throws IOException {
    if (content.length > DeploymentRevisionTrackerBase.MAX_FILE_SIZE) {
      LOG.warn("File " + path + "  is larger than " + DeploymentRevisionTrackerBase.MAX_FILE_SIZE +
               " bytes, its base revision will not be stored");
      return;
    }
    if (project.isDisposed()) return;
    LOG.debug("Creating revision for '" + path + "' from RemoteChangeNotifier");
    DeploymentRevisionTracker tracker = ProjectDeploymentRevisionTracker.getInstance(project);
    ThrowableComputable<DeploymentRevisionTracker.Revision,IOException> revisionFactory =
      () -> new DeploymentRevisionTracker.Revision(timestamp, content);
    tracker.putBaseRevision(path, server.clone(), revisionFactory);
  }

  /**
   * A missing source counts as changed only if a base revision exists, meaning a tracked file was
   * deleted. An existing source with no base counts as changed; otherwise it is compared with the
   * base.
   */
  public static boolean isFileChanged(@Nullable final FileObject source, final Deployable serverConfig,
                                      @Nullable final DeploymentRevisionTracker.Revision baseRevision,
                                      final PublishConfig.PromptOnRemoteOverwrite promptOnRemoteOverwrite,
                                      @Nullable final ProgressIndicator pi) throws IOException {
    if (source == null || !source.exists()) {
      return baseRevision != null;
    }
    if (baseRevision == null) {
      return true;
    }
    return !isFileEqualToRevision(source, serverConfig, baseRevision, promptOnRemoteOverwrite, pi);
  }

  /**
   * Takes the server, the prompt mode and the progress indicator from the context.
   */
  public static boolean isFileEqualToRevision(final FileObject source,
                                              DeploymentRevisionTracker.Revision baseRevision,
                                              final ExecutionContext context) throws IOException {
    return isFileEqualToRevision(source, context.getServer(), baseRevision,
                                 context.getConfig().getPromptOnRemoteOverwrite(),
                                 context.getProgressIndicator());
  }

  /**
   * In timestamp mode, the source's time must be within its file system's accuracy of the revision
   * timestamp, and its size must equal the revision length. Any other mode compares the full
   * downloaded bytes with the revision content.
   */
  private static boolean isFileEqualToRevision(final FileObject source, final Deployable serverConfig,
                                               DeploymentRevisionTracker.Revision baseRevision,
                                               final PublishConfig.PromptOnRemoteOverwrite promptOnRemoteOverwrite,
                                               @Nullable final ProgressIndicator pi)
    throws IOException {
    LOG.debug("source " + source.getName().getPath());
    if (promptOnRemoteOverwrite == PublishConfig.PromptOnRemoteOverwrite.CHECK_TIMESTAMP) {
      long currentRemoteTimestamp = source.getContent().getLastModifiedTime();
      LOG.debug("Timestamps\n local: " + source.getFileSystem().getLastModTimeAccuracy() +
                "\nremote: " + currentRemoteTimestamp +
                "\n revision: " + baseRevision.timestamp);
      return TransferOperation.areTimestampsEqual(baseRevision.timestamp, currentRemoteTimestamp,
                                                  source.getFileSystem().getLastModTimeAccuracy())
        && source.getContent().getSize() == baseRevision.content.length;
    }
    // UTF-8 decoding is used only for the log text; the comparison below works on raw bytes.
    final Charset charset = Charset.forName("UTF-8");
    LOG.debug("Content\n local: " + new String(FileTransferUtil.getContent(source, pi), charset) +
              "\n revision: " + new String(baseRevision.content, charset));
    return Arrays.equals(baseRevision.content, FileTransferUtil.getContent(source, pi));
  }

  /**
   * Always prints the message to the file transfer console at the config's trace level, and adds
   * an error balloon only when showBalloon is set.
   */
  private static void showErrorMessage(final String message, Deployable serverConfig, final Project project, PublishConfig config,
                                       boolean showBalloon) {
    if (project.isDisposed()) return;
    FileTransferToolWindow.printWithTimestamp(project, serverConfig, message, ConsoleViewContentType.ERROR_OUTPUT, config.getTraceLevel());
    if (showBalloon) {
      NotificationGroup.toolWindowGroup(REMOTE_FILES_MERGING_TOOL_WINDOW_GROUP, "File Transfer")
        .createNotification(message, MessageType.ERROR)
        .notify(project);
    }
  }
  /**
   * Fires only when the count equals exactly 10, so it appears once per failure streak. Its link
   * opens PublishOptionsConfigurable.
   */
  private static void complainOnFailures(final int number,
                                         final Project project, final Deployable serverConfig,
                                         String failure) {
    if (number == 10 && !project.isDisposed()) {
      final String message1 = WDBundle.message("constantly.fail.to.connect.to.server.0.maybe.configure.turn.off.auto.notification",
                                               serverConfig.getName());
      final NotificationListener listener = new NotificationListener() {
        @Override
        public void hyperlinkUpdate(@NotNull final Notification notification, @NotNull final HyperlinkEvent event) {
          // Only a click on the link reacts; hover events are ignored.
          if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
          ShowSettingsUtil.getInstance().editConfigurable(project, new PublishOptionsConfigurable(project));
        }
      };
      DeploymentNotifier.notifyWithBalloon(message1, failure, NotificationType.WARNING, listener, project,
                                           FileTransferToolWindow.ID_PROVIDER);
    }
  }
}
