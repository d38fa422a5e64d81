/*
 * Watches the project's local file system and turns file creations, edits, renames, moves and
 * deletions into transfer operations against the default deployment server, which a background
 * transfer task then runs. addOrRemoveListener decides from a copy of the publish config whether a
 * FileListenerImpl should exist, and it runs again on project open and close and on every
 * deployment-config message. In explicit-save mode, events are first stored as ChangeData records.
 * They are replayed only after a Save All or Save Document action, and only once UploadPostponer
 * extensions have had up to five seconds to finish related changes. Callers can suppress uploads
 * for chosen paths by registering a MuteFilter, directly or through executeWriteActionSilently and
 * saveDocumentsSilently.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.ide.actions.SaveAllAction;
import com.intellij.ide.actions.SaveDocumentAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.ex.AnActionListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.AbstractProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.ssh.interaction.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.autoupload.MuteFilter;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.DeploymentNotifier;
import com.jetbrains.plugins.webDeployment.ui.FileTransferToolWindow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Project component that holds at most one active FileListenerImpl, plus the registry of mute
 * filters that every listener callback consults before reacting to an event.
 */
public class AutoUploadComponent extends AbstractProjectComponent {
  private static final Logger LOG = Logger.getInstance(AutoUploadComponent.class);

  /**
   * Milliseconds the background task waits for the UploadPostponer checks; after that the check is
   * cancelled and the collected changes are uploaded anyway.
   */
  private static final int CHECK_RELATED_CHANGES_TIMEOUT = 5000;
  /**
   * Null whenever auto-upload should be off; addOrRemoveListener creates, reconfigures or drops
   * it, and uploadCollectedChanges reads it to skip replay once the listener is gone.
   */
  private FileListenerImpl myListener;
  /**
   * Keys are stateless MuteLock tokens compared by identity, so the same filter can be registered
   * twice and each registration removed on its own; a concurrent map lets mute and unmute run
   * while listener callbacks iterate the values.
   */
  private final Map<MuteLock, MuteFilter> myMutedPaths = new ConcurrentHashMap<>();

  protected AutoUploadComponent(final Project project) {
    super(project);
  }

  public static AutoUploadComponent getInstance(@NotNull Project project) {
    return project.getComponent(AutoUploadComponent.class);
  }

  @Override
  public void initComponent() {
    // The connection is bound to the project, so it is closed with it; all three config events
    // simply re-evaluate whether the listener should exist and with which settings.
    myProject.getMessageBus().connect(myProject).subscribe(WebDeploymentTopics.DEPLOYMENT_CONFIG, new DeploymentConfigChangeListener() {
      @Override
      public void deploymentConfigChanged() {
        addOrRemoveListener();
      }

      @Override
      public void optionsChanged() {
        addOrRemoveListener();
      }

      @Override
      public void excludedPathsChanged() {
        addOrRemoveListener();
      }

    });
  }

  @Override
  public void projectOpened() {
    addOrRemoveListener();
  }

  @Override
  public void projectClosed() {
    // The same check runs on close; the listener survives only while the project is open and not
    // disposed, so this normally tears it down.
    addOrRemoveListener();
  }

  public void addOrRemoveListener() {
    // The listener is given this clone, so later edits to the shared config reach it only when
    // this method runs again.
    final PublishConfig publishConfig = PublishConfig.getInstance(myProject).clone();
    WebServerConfig server = null;
    // The server is assigned inside the condition chain, so it is non-null only if the chain gets
    // that far. Example: with the auto-upload state NEVER the chain stops at the third test,
    // server stays null, and an existing listener is torn down.
    final boolean shouldBeListening = myProject.isOpen() && !myProject.isDisposed() &&
                                      publishConfig.getAutoUploadState() != PublishConfig.AutoUploadState.NEVER &&
                                      (server = publishConfig.findDefaultServer()) != null &&
                                      server.needsTransfer() &&
                                      server.getFileTransferConfig().validateFast() == null;
    if (shouldBeListening) {
      // The first time, a listener is created and registered with the local file system; later
      // calls only push new settings, which also cancels a running upload.
      if (myListener == null) {
        LocalFileSystem.getInstance().addVirtualFileListener(myListener = new FileListenerImpl(myProject, publishConfig, server));
      } else {
        myListener.setConfigs(publishConfig, server);
      }
      // Save actions are watched only in explicit-save mode; in the other modes events are
      // uploaded as they arrive.
      if (publishConfig.getAutoUploadState() == PublishConfig.AutoUploadState.ON_EXPLICIT_SAVE) {
        myListener.registerActionListener();
      } else {
        myListener.unregisterActionListener();
      }
    } else if (myListener != null) {
      // Teardown order: stop receiving file events, stop watching save actions, cancel the running
      // transfer, then clear the field so pending replays find no listener.
      LocalFileSystem.getInstance().removeVirtualFileListener(myListener);
      myListener.unregisterActionListener();
      myListener.stopUpload();
      myListener = null;
    }
  }

  @NotNull
  public MuteLock mutePaths(@NotNull final MuteFilter filter) {
    final MuteLock lock = new MuteLock();
    myMutedPaths.put(lock, filter);
    return lock;
  }

  public void unmutePaths(@NotNull final MuteLock lock) {
    myMutedPaths.remove(lock);
  }

  /**
   * A single registered filter that matches is enough to ignore the event.
   */
  private boolean isMuted(@NotNull final VirtualFile virtualFile) {
    for (MuteFilter filter : myMutedPaths.values()) {
      if (filter.isMuted(virtualFile)) return true;
    }
    return false;
  }

  /**
   * Name-under-parent variant, used for renames and moves where the old and new locations are
   * checked separately.
   */
  private boolean isMuted(@NotNull final VirtualFile parent, @NotNull final String fileName) {
    for (MuteFilter filter : myMutedPaths.values()) {
      if (filter.isMuted(parent, fileName)) return true;
    }
    return false;
  }

  /**
   * Carries no state; it serves only as an identity key in myMutedPaths.
   */
  public static class MuteLock {

  }

  @NotNull
  public String getComponentName() {
    return "AutoUploadComponent";
  }

  /**
   * Must be called on the event dispatch thread; the runnable runs inside a write action with the
   * filter registered, so file events it causes do not start uploads.
   */
  public static void executeWriteActionSilently(@Nullable final Project project,
                                                @NotNull final MuteFilter muteFilter,
                                                final Runnable runnable) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    ApplicationManager.getApplication().runWriteAction(() -> {
      executeSilently(project, muteFilter, runnable);
    });
  }

  /**
   * A lock is taken only for a live project; with a null project the runnable still runs, just
   * unmuted. Unmuting is skipped if the project was disposed during the run.
   */
  private static void executeSilently(final Project project,
                                      @NotNull final MuteFilter muteFilter,
                                      final Runnable runnable) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    MuteLock lock = null;
    if (project != null && ! project.isDisposed()) lock = getInstance(project).mutePaths(muteFilter);
    try {
      runnable.run();
    } finally {
      if (lock != null && ! project.isDisposed()) getInstance(project).unmutePaths(lock);
    }
  }

  /**
   * Saves the documents of the changes' after-revisions while those changes are muted; changes
   * without an after-revision, and files that are invalid or have no document, are skipped.
   */
  public static void saveDocumentsSilently(final Project project, final Change[] changes) {
    executeWriteActionSilently(
      project,
      MuteFilter.create(changes), () -> {
        final FileDocumentManager mgr = FileDocumentManager.getInstance();
        for (Change change : changes) {
          final ContentRevision contentRevision = change.getAfterRevision();
          if (contentRevision != null) {
            final VirtualFile file = contentRevision.getFile().getVirtualFile();
            if (file != null && file.isValid()) {
              final Document document = mgr.getDocument(file);
              if (document != null) {
                mgr.saveDocument(document);
              }
            }
          }
        }
      });
  }

  /**
   * Saves every unsaved document whose file lies under one of the roots, with the roots muted so
   * the resulting save events are not uploaded.
   */
  public static void saveDocumentsSilently(final Project project, final Collection<VirtualFile> roots) {
    executeWriteActionSilently(project, MuteFilter.create(roots), () -> {
      final FileDocumentManager mgr = FileDocumentManager.getInstance();
      for (Document document : mgr.getUnsavedDocuments()) {
        final VirtualFile file = mgr.getFile(document);
        if (file != null && file.isValid()) {
          boolean save = false;
          for (VirtualFile root : roots) {
            // Non-strict ancestor check, so a file equal to a root is saved too.
            if (VfsUtilCore.isAncestor(root, file, false)) {
              save = true;
              break;
            }
          }
          if (save) {
            mgr.saveDocument(document);
          }
        }
      }
    });
  }

  /**
   * Receives both file events and action events. Each file callback first applies the
   * external-change and mute checks, then either records a ChangeData (explicit-save mode) or
   * hands off to onCreate, onFileModified, onMove or onDelete. Those synchronized methods append
   * to myQueue and make sure a transfer task is running.
   */
  private class FileListenerImpl implements AnActionListener, VirtualFileListener {
    @NotNull
    private final Project myProject;
    private PublishConfig myPublishConfig;
    private WebServerConfig myServer;
    /**
     * Volatile because the file callbacks read it without the lock, while setConfigs writes it
     * under the lock.
     */
    private volatile boolean myUploadExternalChanges;

    /**
     * FIFO of pending operations, guarded by this listener's monitor; the transfer task polls from
     * its head and CopyFolder appends to its tail.
     */
    private final LinkedList<TransferOperation> myQueue = new LinkedList<>();
    /**
     * Exclusion message for an operation, printed when the transfer task takes that operation from
     * the queue.
     */
    private final Map<TransferOperation, String> myExcludedPaths = new HashMap<>();
    /**
     * Non-null while a transfer task owns the queue; ensureTaskRunning and the task's run use it
     * so that only one task processes operations at a time.
     */
    private ProgressIndicator myProgressIndicator;

    /**
     * True in ON_EXPLICIT_SAVE mode, where events go to myChanges instead of being uploaded at
     * once.
     */
    private volatile boolean myUploadOnSaveAll;
    /**
     * Recorded events in arrival order; uploadCollectedChanges removes the entries it replays.
     */
    private final List<ChangeData> myChanges = new ArrayList<>();

    private volatile boolean myActionListenerRegistered = false;
    /**
     * Save-action events seen before they ran, with the editor for Save Document and null for Save
     * All; afterActionPerformed consumes each entry.
     */
    private final Map<AnActionEvent, Editor> myActionsToHandle = new HashMap<>();
    /**
     * True while UploadPostponer checks are running, so overlapping save actions do not start a
     * second check.
     */
    private final AtomicBoolean myChecksRelatedChanges;


    private FileListenerImpl(@NotNull final Project project,
                             final PublishConfig publishConfig,
                             final WebServerConfig server) {
      myChecksRelatedChanges = new AtomicBoolean(false);
      myPublishConfig = publishConfig;
      myUploadExternalChanges = myPublishConfig.isAutoUploadExternalChanges();
      myServer = server;
      myProject = project;
      myUploadOnSaveAll = myPublishConfig.getAutoUploadState() == PublishConfig.AutoUploadState.ON_EXPLICIT_SAVE;
    }

    /**
     * Cancels the running transfer task, if any; the task's finally block clears the indicator.
     */
    public synchronized void stopUpload() {
      if (myProgressIndicator != null) {
        myProgressIndicator.cancel();
      }
    }

    /**
     * Synchronized so getDeployPath never sees a config from one call paired with a server from
     * another. The running upload is stopped because it used the old settings. Example: switching
     * from ON_EXPLICIT_SAVE to ALWAYS finds oldUploadOnSaveAll true, so every recorded change is
     * uploaded now (null filter means all).
     */
    private synchronized void setConfigs(final PublishConfig publishConfig,
                                         final WebServerConfig serverConfig) {
      myPublishConfig = publishConfig.clone();
      myUploadExternalChanges = myPublishConfig.isAutoUploadExternalChanges();
      myServer = serverConfig;
      final boolean oldUploadOnSaveAll = myUploadOnSaveAll;
      myUploadOnSaveAll = myPublishConfig.getAutoUploadState() == PublishConfig.AutoUploadState.ON_EXPLICIT_SAVE;
      stopUpload();
      if (publishConfig.getAutoUploadState() == PublishConfig.AutoUploadState.ALWAYS && oldUploadOnSaveAll) {
        // upload changes collected while waiting for an explicit save
        uploadCollectedChanges(null);
      }
    }

    @Override
    public void contentsChanged(@NotNull final VirtualFileEvent event) {
      // A content change not caused by an IDE save, such as an edit made by an external tool and
      // picked up by refresh, is dropped unless external-change uploads are enabled.
      if (!myUploadExternalChanges && ! event.isFromSave()) return;

      if (AutoUploadComponent.this.isMuted(event.getFile())) return;
      // The mute check has already run, so recorded events need no second check on replay.
      if (myUploadOnSaveAll) {
        myChanges.add(new ContentChangeData(event));
        return;
      }
      handleContentChangedEvent(event);
    }

    private void handleContentChangedEvent(final VirtualFileEvent event) {
      LOG.assertTrue(! event.getFile().isDirectory(), "Contents changed fired for a directory " + event.getFile().getPresentableUrl());
      onFileModified(event.getFile().getPath());
    }

    @Nullable
    private synchronized WebServerConfig.RemotePath getDeployPath(final String localPath, @Nullable final Ref<String> excludedPathRef) {
      final Pair<DeploymentPathMapping, Boolean> mappingPair =
        myPublishConfig.getNearestMappingForLocal(localPath, false, true, false, myServer);
      if (mappingPair.getFirst() == null) {
        if (excludedPathRef != null) {
          // A second element of TRUE means the local path is excluded, not just unmapped.
          if (Boolean.TRUE == mappingPair.getSecond()) {
            excludedPathRef.set(localPath);
          }
        }
        return null;
      }
      final WebServerConfig.RemotePath remotePath = mappingPair.getFirst().mapToDeployPath(localPath, myServer);
      if (PublishConfig.isRemotePathExcluded(remotePath, myServer, myPublishConfig)) {
        if (excludedPathRef != null) {
          excludedPathRef.set(remotePath.path);
        }
        return null;
      }
      return remotePath;
    }

    @Override
    public void propertyChanged(@NotNull final VirtualFilePropertyEvent event) {
      // Renames found by refresh are ignored unless external changes are uploaded; only name
      // changes under a parent are handled, so roots and other properties are skipped.
      if (! myUploadExternalChanges && event.isFromRefresh()) return;

      if (! "name".equals(event.getPropertyName())) return;
      if (event.getParent() == null) {
        return;
      }
      // The old and new names are checked under the same parent; when both are muted nothing
      // happens, and the flags are kept so a replay treats the event the same way.
      final boolean sourceMuted = AutoUploadComponent.this.isMuted(event.getParent(), (String) event.getOldValue());
      final boolean targetMuted = AutoUploadComponent.this.isMuted(event.getParent(), (String) event.getNewValue());
      if (sourceMuted && targetMuted) return;
      if (myUploadOnSaveAll) {
        myChanges.add(new PropertyChangedData(event, sourceMuted, targetMuted));
        return;
      }
      handlePropertyChangeEvent(event, sourceMuted, targetMuted);
    }

    private void handlePropertyChangeEvent(final VirtualFilePropertyEvent event, final boolean sourceMuted, final boolean targetMuted) {
      if (event.getPropertyName() == VirtualFile.PROP_NAME) {
        // A rename to the same name needs no transfer.
        if (event.getNewValue() != null && event.getNewValue().equals(event.getOldValue())) return;
        final String parentPath = event.getFile().getParent().getPath();

        final String oldPath = DeploymentPathUtils.join(parentPath, (String) event.getOldValue());
        final String newPath = DeploymentPathUtils.join(parentPath, (String) event.getNewValue());

        // The ref is reset between the two lookups so the old path's reason cannot leak into the
        // new path's result; if both are excluded, the new path's reason wins.
        String excludedPath = null;
        final Ref<String> excluded = new Ref<>();
        final WebServerConfig.RemotePath remoteOldPath = getDeployPath(oldPath, excluded);
        if (remoteOldPath == null && ! excluded.isNull()) {
          excludedPath = excluded.get();
          excluded.set(null);
        }
        final WebServerConfig.RemotePath remoteNewPath = getDeployPath(newPath, excluded);
        if (remoteNewPath == null && ! excluded.isNull()) {
          excludedPath = excluded.get();
        }
        // Neither side mapped: nothing to do. Only the new side mapped: upload the renamed item,
        // recursively for a folder. Only the old side mapped: delete it remotely. Example:
        // renaming a.txt to a.tmp, with the .tmp path excluded remotely, gives a delete of a.txt
        // carrying the excluded tmp path as its message.
        if (remoteOldPath == null && remoteNewPath == null) return;
        if (remoteOldPath == null) {
          if (! targetMuted) {
            onCreate(newPath, event.getFile().isDirectory(), true, excludedPath);
          }
          return;
        } else if (remoteNewPath == null) {
          if (! sourceMuted) {
            onDelete(oldPath, event.getFile().isDirectory(), excludedPath);
          }
          return;
        } else {
          // Both sides mapped but only one muted: the rename reduces to an upload of the new name
          // or a delete of the old one.
          if (sourceMuted && ! targetMuted) {
            onCreate(newPath, event.getFile().isDirectory(), true, excludedPath);
            return;
          }
          if (! sourceMuted && targetMuted) {
            onDelete(oldPath, event.getFile().isDirectory(), excludedPath);
            return;
          }
        }
        // A real remote move happens only when neither side is muted.
        if (! sourceMuted && ! targetMuted) {
          onMove(oldPath, newPath, event.getFile().isDirectory(), excludedPath);
        }
        return;
      }
    }

    @Override
    public void fileCreated(@NotNull final VirtualFileEvent event) {
      // Creations found by refresh are skipped unless external changes are uploaded; muted files
      // are ignored.
      if (! myUploadExternalChanges && event.isFromRefresh()) return;

      if (AutoUploadComponent.this.isMuted(event.getFile())) return;

      if (myUploadOnSaveAll) {
        myChanges.add(new FileCreatedData(event));
        return;
      }
      handleFileCreatedEvent(event);
    }

    private void handleFileCreatedEvent(final VirtualFileEvent event) {
      // The recursive flag is isFromRefresh: a folder that appeared through refresh is copied with
      // its whole tree, while a folder created from inside the IDE becomes a plain CreateFolder.
      onCreate(event.getFile().getPath(), event.getFile().isDirectory(), event.isFromRefresh(), null);
    }

    @Override
    public void fileDeleted(@NotNull final VirtualFileEvent event) {
      if (! myUploadExternalChanges && event.isFromRefresh()) return;

      // A muted delete is dropped entirely, both now and in explicit-save mode.
      if (AutoUploadComponent.this.isMuted(event.getFile())) {
        return;
      }
      if (myUploadOnSaveAll) {
        myChanges.add(new FileDeletedData(event));
        return;
      }
      handleFileDeletedEvent(event);
    }

    private void handleFileDeletedEvent(final VirtualFileEvent event) {
      onDelete(event.getFile().getPath(), event.getFile().isDirectory(), null);
    }

    @Override
    public void fileMoved(@NotNull final VirtualFileMoveEvent event) {
      if (! myUploadExternalChanges && event.isFromRefresh()) return;

      // A move keeps the file name and changes the parent, so the mute check is done for the same
      // name under the old and the new parent.
      final boolean sourceMuted = AutoUploadComponent.this.isMuted(event.getOldParent(), event.getFileName());
      final boolean targetMuted = AutoUploadComponent.this.isMuted(event.getNewParent(), event.getFileName());
      if (sourceMuted && targetMuted) return;
      if (myUploadOnSaveAll) {
        myChanges.add(new FileMovedData(event, sourceMuted, targetMuted));
        return;
      }
      handleFileMovedEvent(event, sourceMuted, targetMuted);
    }

    private void handleFileMovedEvent(final VirtualFileMoveEvent event, final boolean sourceMuted, final boolean targetMuted) {
      // The old path is rebuilt from the old parent and the unchanged name; the new path from the
      // new parent.
      final String oldPath = DeploymentPathUtils.join(event.getOldParent().getPath(), event.getFileName());
      final String newPath = DeploymentPathUtils.join(event.getNewParent().getPath(), event.getFileName());

      String excludedPath = null;
      final Ref<String> excluded = new Ref<>();
      final WebServerConfig.RemotePath remoteOldPath = getDeployPath(oldPath, excluded);
      if (remoteOldPath == null && ! excluded.isNull()) {
        excludedPath = excluded.get();
        excluded.set(null);
      }
      final WebServerConfig.RemotePath remoteNewPath = getDeployPath(newPath, excluded);
      if (remoteNewPath == null && ! excluded.isNull()) {
        excludedPath = excluded.get();
        excluded.set(null);
      }
      // Same decision table as for renames: unmapped sides turn the move into a create or a
      // delete, and muting on one side does the same.
      if (remoteOldPath == null && remoteNewPath == null) return;
      if (remoteOldPath == null) {
        if (! targetMuted) {
          onCreate(newPath, event.getFile().isDirectory(), true, excludedPath);
        }
        return;
      } else if (remoteNewPath == null) {
        if (! sourceMuted) {
          onDelete(oldPath, event.getFile().isDirectory(), excludedPath);
        }
        return;
      } else {
        if (targetMuted != sourceMuted) {
          if (! targetMuted && sourceMuted) {
            onCreate(newPath, event.getFile().isDirectory(), true, excludedPath);
          }
          if (! sourceMuted && targetMuted) {
            onDelete(oldPath, event.getFile().isDirectory(), excludedPath);
          }
        }
        if (! sourceMuted && ! targetMuted) {
          onMove(oldPath, newPath, event.getFile().isDirectory(), excludedPath);
        }
      }
    }

    /**
     * The mapping is checked again here because the call may come from a replay after the config
     * changed; an unmapped path is dropped. Files become a Copy, folders a CreateFolder or, when
     * recursive, a CopyFolder.
     */
    private synchronized void onCreate(final String path, final boolean isDirectory, final boolean recursive,
                                       @Nullable final String excludedPath) {
      final WebServerConfig.RemotePath remotePath = getDeployPath(path, null);
      if (remotePath == null) return;
      if (isDirectory) {
        if (recursive) {
          // the folder's contents are collected when the operation runs and queued afterwards
          offerTransferOperation(new CopyFolder(path, remotePath) {
            @Override
            protected void handle(final List<TransferOperation> newOperations) {
              // handle is called from the transfer task's thread while it executes CopyFolder, so
              // the discovered operations are appended under the listener's lock.
              synchronized (FileListenerImpl.this) {
                myQueue.addAll(newOperations);
              }
            }
          }, excludedPath);
        } else {
          offerTransferOperation(new TransferOperation.CreateFolder(getDeployPath(path, null)), excludedPath);
        }
      } else {
        offerTransferOperation(new TransferOperation.Copy(DeploymentPathUtils.getLocalFile(path), getDeployPath(path, null)), excludedPath);
      }
      // Every entry point ends here so a queued operation never waits without a task.
      ensureTaskRunning();
    }

    /**
     * Each content change queues a Copy of the whole file; a file that is not mapped or is
     * excluded is ignored.
     */
    private synchronized void onFileModified(final String path) {
      final WebServerConfig.RemotePath targetPath = getDeployPath(path, null);
      if (targetPath == null) return;
      offerTransferOperation(new TransferOperation.Copy(DeploymentPathUtils.getLocalFile(path), targetPath), null);
      ensureTaskRunning();
    }

    private synchronized void onMove(final String oldPath, final String newPath, final boolean isDirectory,
                                     @Nullable final String excludedPath) {
      if (oldPath.equals(newPath)) return;

      // point already queued operations to the new local location
      for (TransferOperation operation : myQueue) {
        try {
          // A failure to retarget one operation is logged, and the loop goes on with the rest.
          operation.onLocalMove(DeploymentPathUtils.getLocalFile(oldPath), DeploymentPathUtils.getLocalFile(newPath));
        }
        catch (FileSystemException e) {
          LOG.error(e);
        }
      }

      // Carries both remote paths, so a move of mapped content can be done on the server.
      offerTransferOperation(new TransferOperation.RemoteMoveOrUpload(newPath, getDeployPath(oldPath, null), getDeployPath(newPath, null),
                                                                 isDirectory), excludedPath);
      ensureTaskRunning();
    }

    /**
     * A path that is not mapped or is excluded produces no remote delete.
     */
    private synchronized void onDelete(final String path, final boolean isDirectory, @Nullable final String excludedPath) {
      final WebServerConfig.RemotePath remotePath = getDeployPath(path, null);
      if (remotePath == null) return;

      // TODO: Correct queued operations as in onMove()

      offerTransferOperation(new TransferOperation.Delete(remotePath, isDirectory, true), excludedPath);
      ensureTaskRunning();
    }

    /**
     * Not synchronized itself; every caller (onCreate, onFileModified, onMove, onDelete) holds the
     * listener's lock, so the queue and the exclusion map change together.
     */
    private void offerTransferOperation(final TransferOperation e, @Nullable final String excludedFolders) {
      myQueue.offer(e);
      if (excludedFolders  != null) {
        myExcludedPaths.put(e, excludedFolders);
      }
    }

    /**
     * Called under the listener's lock; it queues a new task only when there is work and no task
     * owns the indicator. The indicator is set later, inside run, which returns at once if another
     * task has already claimed it.
     */
    private void ensureTaskRunning() {
      if (!myQueue.isEmpty() && myProgressIndicator == null) {
        final String title = WDBundle.message("auto.upload.task.title");
        FileTransferToolWindow.printWithTimestamp(myProject, myServer, title, ConsoleViewContentType.SYSTEM_OUTPUT, myPublishConfig.getTraceLevel());
        new TransferTask(myProject, ConnectionOwnerFactory.createConnectionOwner(myProject), true, myPublishConfig,
                         Deployable.create(myServer), title, false, true, true, ProjectDeploymentRevisionTracker.getInstance(myProject)) {

          // Number of operations handed out so far, used for progress reporting.
          private int myProcessed = 0;
          @Override
          public void run(@NotNull final ProgressIndicator pi) {
            final Collection<TransferOperation> operations;
            synchronized (FileListenerImpl.this) {
              if (FileListenerImpl.this.myProgressIndicator != null) return;
              FileListenerImpl.this.myProgressIndicator = pi;
              // A snapshot of the queue at start; the finally block removes those operations so
              // that entries this run skipped do not stay behind.
              operations = new ArrayList<>(FileListenerImpl.this.myQueue);
            }
            try {
              doRun(pi);
            }
            finally {
              synchronized (FileListenerImpl.this) {
                FileListenerImpl.this.myQueue.removeAll(operations);
                FileListenerImpl.this.myProgressIndicator = null;
              }
            }
          }

          @Override
          protected boolean isMultipleOperations() {
            return true;
          }

          @Override
          protected boolean prepareOperations(final ExecutionContext context) throws FileSystemException {
            // Adds one to the excluded counter for each operation that carries an exclusion
            // message.
            for (int i = 0; i < myExcludedPaths.size(); i++) {
              context.incCounter("transfer.details.excluded");
            }
            return true;
          }

          @Override
          protected TransferOperation getNextOperation() {
            synchronized (FileListenerImpl.this) {
              // An empty queue returns null, which ends the task; operations added while the task
              // runs are polled in the same run.
              final TransferOperation info = myQueue.poll();
              if (info == null) return null;
              ++ myProcessed;
              final String excludedPath = myExcludedPaths.remove(info);
              if (excludedPath != null) {
                print(WDBundle.message("excluded.message", excludedPath), ConsoleViewContentType.NORMAL_OUTPUT);
              }
              return info;
            }
          }

          @Override
          protected int getDoneStepsNumber() {
            synchronized (FileListenerImpl.this) {
              return myProcessed - 1;
            }
          }

          @Override
          protected int getTotalStepsNumber() {
            synchronized (FileListenerImpl.this) {
              return myProcessed + myQueue.size();
            }
          }

          // No count check is done: the total keeps changing during the run as CopyFolder and new
          // events append operations.
          @Override
          protected void assertAllExecuted(final int totalProcessed, final int failed) {
          }

          // Health messages are shown unless they are INFO; other messages only when they are
          // errors. Example: a non-health WARNING is suppressed, while a health WARNING is shown.
          @Override
          protected void showBalloon(final MessageType messageType, final String s, final boolean isHealthMessage) {
            // only errors, upload finished silently
            if (isHealthMessage ? (messageType != MessageType.INFO) : (messageType == MessageType.ERROR)) {
              super.showBalloon(messageType, s, isHealthMessage);
            }
          }
        }.queue();
      }
    }

    /**
     * Only save actions in this project are recorded, and only in explicit-save mode; the editor
     * is read from the data context before the action runs.
     */
    public void beforeActionPerformed(final AnAction action, DataContext dataContext, final AnActionEvent event) {
      if (myUploadOnSaveAll && (action instanceof SaveAllAction || action instanceof SaveDocumentAction)) {
        if (! myProject.equals(event.getProject())) return;

        myActionsToHandle.put(event, action instanceof  SaveDocumentAction ? CommonDataKeys.EDITOR.getData(dataContext) : null);
      }
    }

    /**
     * If the mode was switched off between before and after, the record is dropped. Save Document
     * with no editor, or with an editor that has no file, uploads nothing; Save All leaves the
     * target null, so every collected change is uploaded.
     */
    public void afterActionPerformed(final AnAction action, DataContext dataContext, final AnActionEvent event) {
      if (action instanceof SaveAllAction || action instanceof SaveDocumentAction) {
        if (! myUploadOnSaveAll) {
          myActionsToHandle.remove(event);
          return;
        }
        if (! myActionsToHandle.containsKey(event)) return;

        final Editor editor = myActionsToHandle.remove(event);
        VirtualFile target = null;
        if (action instanceof SaveDocumentAction) {
          if (editor == null) return;
          final Document document = editor.getDocument();
          target = FileDocumentManager.getInstance().getFile(document);
          if (target == null) return;
        }

        waitForRelatedChangesAndUpload(target);
      }
    }

    /**
     * Returns at once if a check is already running. Otherwise a background task runs the
     * UploadPostponer extensions on a pooled thread, waits up to CHECK_RELATED_CHANGES_TIMEOUT for
     * them, then replays the collected changes on the dispatch thread.
     */
    private void waitForRelatedChangesAndUpload(@Nullable final VirtualFile target) {
      if (myChecksRelatedChanges.get()) {
        return;
      }
      final Task.Backgroundable task = new Task.Backgroundable(myProject, WDBundle.message("auto.upload.wait.for.related.changes.to.apply.before.upload"),
                                            true, PerformInBackgroundOption.ALWAYS_BACKGROUND) {
        @Override
        public void run(@NotNull final ProgressIndicator pi) {
          if (myChecksRelatedChanges.get()) {
            return;
          }
          // run on a pooled thread in order to be able to await the results with a timeout
          final Future<?> checkFuture = ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // compareAndSet lets only one pooled check run even if two background tasks pass the
            // earlier get() test.
            final boolean wasNotChecking = myChecksRelatedChanges.compareAndSet(false, true);
            if (! wasNotChecking) return;
            final UploadPostponer[] extensions = UploadPostponer.EP_NAME.getExtensions();
            try {
              for (UploadPostponer extension : extensions) {
                LOG.debug("Checking for related changes " + extension.getPresentableName());
                pi.setText(WDBundle.message("auto.upload.checking.0", extension.getPresentableName()));
                extension.waitForRelatedChanges(pi, myProject);
                // Cancelling the progress aborts the remaining extensions; the finally block
                // always clears the flag, so later saves can check again.
                pi.checkCanceled();
              }
            } finally {
              myChecksRelatedChanges.set(false);
            }
          });

          // Interruption and extension failures are only logged, and the upload still follows;
          // only a timeout adds the warning and notification.
          boolean checkFailedByTimeout = false;
          try {
            checkFuture.get(CHECK_RELATED_CHANGES_TIMEOUT, TimeUnit.MILLISECONDS);
          }
          catch (InterruptedException e) {
            LOG.warn(e);
          }
          catch (ExecutionException e) {
            LOG.error(e);
          }
          catch (TimeoutException e) {
            LOG.debug(e);
            checkFailedByTimeout = true;
            checkFuture.cancel(true);
          }
          // If the user cancelled the task, this throws and the upload is skipped; the changes
          // stay in myChanges until the next save.
          pi.checkCanceled();

          final boolean finalCheckFailedByTimeout = checkFailedByTimeout;
          // uploadCollectedChanges asserts the dispatch thread, hence invokeLater; a disposed
          // project gets no upload.
          ApplicationManager.getApplication().invokeLater(() -> {
            if (myProject.isDisposed()) return;
            if (finalCheckFailedByTimeout) {
              final String text = WDBundle.message("auto.upload.check.for.related.changes.took.too.much.time.and.was.cancelled");
              FileTransferToolWindow.printWithTimestamp(myProject, myServer, text, ConsoleViewContentType.NORMAL_OUTPUT,
                                                        PublishConfig.TraceLevel.ERRORS);
              DeploymentNotifier.notifyWithBalloon(null, text, NotificationType.WARNING, null, myProject,
                                                   FileTransferToolWindow.ID_PROVIDER);
            }

            uploadCollectedChanges(target);
          });
        }
      };
      task.queue();
    }

    /**
     * Replays matching records in arrival order and removes them; records for other files stay for
     * a later save. The shared set deduplicates: three content changes of one file produce a
     * single Copy, and a delete takes the file out of the set so a later re-creation is uploaded
     * again. Nothing is replayed once the component's listener is null.
     */
    private void uploadCollectedChanges(@Nullable final VirtualFile filteringFile) {
      ApplicationManager.getApplication().assertIsDispatchThread();
      final FileListenerImpl listener = AutoUploadComponent.this.myListener;
      if (listener == null) return;
      Set<VirtualFile> justUploadedFiles = new HashSet<>();
      for (Iterator<? extends ChangeData> iterator = myChanges.iterator(); iterator.hasNext();) {
        final ChangeData next = iterator.next();
        if (filteringFile != null && ! next.affects(filteringFile)) continue;
        next.apply(listener, justUploadedFiles);
        iterator.remove();
      }
    }

    /**
     * Idempotent, so repeated config changes never add this listener twice.
     */
    public void registerActionListener() {
      if (! myActionListenerRegistered) {
        ActionManager.getInstance().addAnActionListener(this);
        myActionListenerRegistered = true;
      }
    }

    public void unregisterActionListener() {
      if (myActionListenerRegistered) {
        ActionManager.getInstance().removeAnActionListener(this);
        myActionListenerRegistered = false;
      }
    }
  }

  /**
   * Deferred folder upload: when executed, it walks the local folder, prints read-only errors and
   * excluded paths, and hands the generated operations to handle, which appends them to the queue.
   * The source path is not final because onLocalMove rewrites it.
   */
  private abstract static class CopyFolder extends TransferOperation {
    private String mySourcePath;
    private final WebServerConfig.RemotePath myTargetPath;

    protected abstract void handle(List<TransferOperation> operations);

    public CopyFolder(final String sourcePath, final WebServerConfig.RemotePath targetPath) {
      mySourcePath = sourcePath;
      myTargetPath = targetPath;
    }

    @Override
    public String getProgressText(final ExecutionContext context) {
      return WDBundle.message("collecting.files");
    }

    @Override
    public String getDetailedText(final ExecutionContext context) {
      return WDBundle.message("preparing.upload.0.to.1", mySourcePath, context.getServer().getPresentablePath(myTargetPath));
    }

    @Override
    public void execute(final ExecutionContext context) throws FileSystemException {
      final FileObject source = DeploymentPathUtils.getLocalFile(mySourcePath);

      final List<TransferOperation> newOperations = new ArrayList<>();
      // The generated operations are not run here; they run later, as the task polls them from the
      // queue.
      final DeploymentPathUtils.ErrorsAndExclusions errors = DeploymentPathUtils.processOutgoing(source, newOperations, context);
      for (String error : errors.getReadOnlyErrors()) {
        FileTransferToolWindow.printWithTimestamp(context.getProject(), context.getServer(), error, ConsoleViewContentType.SYSTEM_OUTPUT,
                                                  context.getConfig().getTraceLevel());
      }
      for (String path : errors.getReadOnlyPaths()) {
        FileTransferToolWindow.printWithTimestamp(context.getProject(), context.getServer(), WDBundle.message("excluded.message", path),
                                                  ConsoleViewContentType.NORMAL_OUTPUT, context.getConfig().getTraceLevel());
      }
      handle(newOperations);
    }

    @Override
    public String getErrorMessage(ExecutionContext serverConfig, final String reason) {
      return WDBundle.message("preparing.upload.failed", mySourcePath, reason);
    }

    @Override
    public void onLocalMove(final FileObject sourceFrom, final FileObject sourceTo) throws FileSystemException {
      // Keeps the source path valid when a queued folder, or one of its parents, is moved locally
      // before this operation runs; the comparison follows the file system's case sensitivity.
      mySourcePath = updateOnParentMove(mySourcePath, sourceFrom, sourceTo, SystemInfo.isFileSystemCaseSensitive);
    }
  }

  /**
   * Recorded content change; it is skipped on replay if the same file was already uploaded in this
   * pass.
   */
  static class ContentChangeData implements ChangeData {
    private final VirtualFileEvent myEvent;

    ContentChangeData(final VirtualFileEvent event) {
      myEvent = event;
    }

    @Override
    public void apply(final FileListenerImpl listener, final Set<VirtualFile> justUploadedFiles) {
      if (justUploadedFiles.contains(myEvent.getFile())) return;
      listener.handleContentChangedEvent(myEvent);
      justUploadedFiles.add(myEvent.getFile());
    }

    @Override
    public boolean affects(@NotNull final VirtualFile file) {
      return myEvent.getFile().equals(file);
    }
  }

  /**
   * Recorded rename with the mute flags computed when it happened.
   */
  static class PropertyChangedData implements ChangeData {
    private final VirtualFilePropertyEvent myEvent;
    private final boolean mySourceMuted;
    private final boolean myTargetMuted;

    PropertyChangedData(final VirtualFilePropertyEvent event, boolean sourceMuted, boolean targetMuted) {
      myEvent = event;
      mySourceMuted = sourceMuted;
      myTargetMuted = targetMuted;
    }

    @Override
    public void apply(final FileListenerImpl listener, final Set<VirtualFile> justUploadedFiles) {
      listener.handlePropertyChangeEvent(myEvent, mySourceMuted, myTargetMuted);
      // After the rename is handled, a file under the same parent whose name matches the old or
      // new name is dropped from the set, so a later content change to it is uploaded again.
      VirtualFile deletedFile = null;
      for (VirtualFile file : justUploadedFiles) {
        if ((file.getName().equals(myEvent.getOldValue()) || file.getName().equals(myEvent.getNewValue())) &&
          file.getParent().equals(myEvent.getParent())) {
          deletedFile = file;
          break;
        }
      }
      if (deletedFile != null) {
        justUploadedFiles.remove(deletedFile);
      }
    }

    @Override
    public boolean affects(@NotNull final VirtualFile file) {
      return myEvent.getFile().equals(file);
    }
  }

  /**
   * Recorded creation; like a content change, it is skipped if the file was already uploaded in
   * this pass.
   */
  static class FileCreatedData implements ChangeData {
    private final VirtualFileEvent myEvent;

    FileCreatedData(final VirtualFileEvent event) {
      myEvent = event;
    }

    @Override
    public void apply(final FileListenerImpl listener, final Set<VirtualFile> justUploadedFiles) {
      if (justUploadedFiles.contains(myEvent.getFile())) return;
      listener.handleFileCreatedEvent(myEvent);
      justUploadedFiles.add(myEvent.getFile());
    }

    @Override
    public boolean affects(@NotNull final VirtualFile file) {
      return myEvent.getFile().equals(file);
    }
  }

  static class FileDeletedData implements ChangeData {
    private final VirtualFileEvent myEvent;

    FileDeletedData(final VirtualFileEvent event) {
      myEvent = event;
    }

    @Override
    public void apply(final FileListenerImpl listener, final Set<VirtualFile> justUploadedFiles) {
      // Removed from the set before the delete is queued, so a later create or edit of the same
      // file in this pass is uploaded.
      justUploadedFiles.remove(myEvent.getFile());
      listener.handleFileDeletedEvent(myEvent);
    }

    @Override
    public boolean affects(@NotNull final VirtualFile file) {
      return myEvent.getFile().equals(file);
    }
  }

  /**
   * Recorded move with the mute flags computed when it happened.
   */
  static class FileMovedData implements ChangeData {
    private final VirtualFileMoveEvent myEvent;
    private final boolean mySourceMuted;
    private final boolean myTargetMuted;

    FileMovedData(final VirtualFileMoveEvent event, boolean sourceMuted, boolean targetMuted) {
      myEvent = event;
      mySourceMuted = sourceMuted;
      myTargetMuted = targetMuted;
    }

    @Override
    public void apply(final FileListenerImpl listener, final Set<VirtualFile> justUploadedFiles) {
      listener.handleFileMovedEvent(myEvent, mySourceMuted, myTargetMuted);
      // Drops from the set a file with the same name under the old parent, so a later change at
      // that location is uploaded again.
      VirtualFile deletedFile = null;
      for (VirtualFile file : justUploadedFiles) {
        if (file.getName().equals(myEvent.getFileName()) &&
            file.getParent().equals(myEvent.getOldParent())) {
          deletedFile = file;
          break;
        }
      }
      if (deletedFile != null) {
        justUploadedFiles.remove(deletedFile);
      }
    }

    @Override
    public boolean affects(@NotNull final VirtualFile file) {
      return myEvent.getFile().equals(file);
    }
  }

  /**
   * A recorded file event: apply replays it through the listener's handle methods with a set
   * shared across one replay pass, and affects decides whether a Save Document of a given file
   * includes it.
   */
  private interface ChangeData {
    void apply(final FileListenerImpl listener, final Set<VirtualFile> justUploadedFiles);
    boolean affects(@NotNull final VirtualFile file);
  }
}
