/*
 * Drives live editing while debug processes run. It counts active debug processes per project and
 * application-wide, installs change listeners on the first start, and hands PSI changes to
 * PsiSynchronizer extensions. Debugger events subscribed in runActivity call start and end, which
 * keep both counters paired and create or dispose the per-project listeners. Changes are batched:
 * schedule and MyPomModelListener register work with synchronizers under the SyncQueue lock, then
 * restart a delayed Alarm request. When that request fires, SyncQueue collects each synchronizer's
 * flush task and runs it, and flush forces a pending batch to run at once.
 */
package com.jetbrains.liveEdit;

import com.intellij.codeInsight.lookup.Lookup;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.javascript.debugger.browserConnection.BrowserConnectionManager;
import com.intellij.lang.ASTNode;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.notification.NotificationsConfiguration;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectCoreUtil;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.pom.PomManager;
import com.intellij.pom.PomModelAspect;
import com.intellij.pom.event.PomModelEvent;
import com.intellij.pom.event.PomModelListener;
import com.intellij.pom.tree.TreeAspect;
import com.intellij.pom.tree.events.TreeChange;
import com.intellij.pom.tree.events.TreeChangeEvent;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssFileType;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.Alarm;
import com.intellij.util.SmartList;
import com.intellij.util.containers.WeakList;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.XDebuggerManagerListener;
import com.jetbrains.debugger.wip.BrowserChromeDebugProcess;
import com.jetbrains.liveEdit.highlighting.ElementHighlighter;
import com.jetbrains.liveEdit.rangeValue.RangeValueSynchronizer;
import com.jetbrains.liveEdit.rangeValue.RangeValueSynchronizerFactory;
import com.jetbrains.liveEdit.update.UpdateConfiguration;
import com.jetbrains.liveEdit.update.UpdateConfigurationProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LiveEditManager implements StartupActivity, DumbAware {
  /**
   * Per-project Disposable that owns the listeners installed for the AUTO policy; its presence is
   * what isLiveOperable reports, and end disposes it when the project's count reaches zero.
   */
  private static final Key<Disposable> LIVE_LISTENERS_DISPOSABLE_KEY = Key.create("liveEditEventListenerDisposable");
  /**
   * Per-project count of counted debug processes; it is created once together with the POM
   * listener and is kept at zero afterwards rather than removed.
   */
  private static final Key<AtomicInteger> ACTIVE_DEBUG_PROCESS_COUNT = Key.create("liveEditOperable");

  private static final NotificationGroup NOTIFICATION_GROUP_ENABLE = NotificationGroup.toolWindowGroup("LiveEdit Enable", ToolWindowId.DEBUG);

  /**
   * Factories consulted when a completion lookup becomes active, to find a RangeValueSynchronizer
   * for the looked-up element.
   */
  private static final ExtensionPointName<RangeValueSynchronizerFactory<RangeValueSynchronizer>> LOOKUP_SYNCHRONIZER_FACTORY_EP_NAME =
    ExtensionPointName.create("com.jetbrains.liveEdit.lookupSynchronizerFactory");

  /**
   * Pooled-thread alarm with the application as parent, so delayed sync tasks run off the calling
   * thread.
   */
  private final Alarm alarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, ApplicationManager.getApplication());
  private final SyncQueue syncQueue = new SyncQueue(alarm);
  /**
   * Weak entries do not keep files alive; access is guarded by synchronizing on the list itself in
   * ignoreFile and MyPomModelListener.update.
   */
  private final Collection<VirtualFile> ignoredFiles = new WeakList<>();

  /**
   * Makes the VFS listener subscription happen once per application, on the first start in any
   * project.
   */
  private final AtomicBoolean applicationWideListenersAdded = new AtomicBoolean();

  /**
   * Raised in start and lowered in end; the isOperable checks read it without locking, hence
   * volatile.
   */
  private volatile int applicationWideActiveDebugProcessCount;

  public static LiveEditManager getInstance() {
    // Looks this class up among the registered startup-activity extensions, so callers get the
    // instance whose runActivity installed the debugger listeners.
    return POST_STARTUP_ACTIVITY.findExtension(LiveEditManager.class);
  }

  @NotNull
  public Alarm getAlarm() {
    return alarm;
  }

  @Override
  public void runActivity(@NotNull Project project) {
    // The default project template never hosts debug sessions, so no listeners are attached to it.
    if (project.isDefault()) {
      return;
    }

    // Connecting with the project as parent drops this subscription when the project is disposed.
    project.getMessageBus().connect(project).subscribe(XDebuggerManager.TOPIC, new XDebuggerManagerListener() {
      @Override
      public void processStarted(@NotNull XDebugProcess debugProcess) {
        UpdatePolicy updatePolicy = ApplicationInspector.getInstance().getUpdatePolicy(debugProcess, false);
        // DISABLED processes are not counted at all, which is why end repeats the policy check
        // before decrementing.
        if (updatePolicy == UpdatePolicy.DISABLED) {
          return;
        }

        LiveEditManager.this.start(debugProcess.getSession().getProject(), updatePolicy);
      }

      @Override
      public void processStopped(@NotNull XDebugProcess debugProcess) {
        // With nothing counted application-wide there is nothing to end, so the per-project lookup
        // is skipped.
        if (applicationWideActiveDebugProcessCount > 0) {
          LiveEditManager.this.end(debugProcess.getSession().getProject(), debugProcess);
        }
      }
    });

    // Highlighting is switched on at project open when the option is set, independent of any debug
    // session.
    if (LiveEditOptions.getInstance().isElementHighlighting()) {
      ElementHighlighter.getInstance().setEnabled(true);
    }
  }

  /**
   * Debounced flush of pending synchronizer work: each request replaces the previous one, so flush
   * tasks run only once edits pause for the delay.
   */
  private static class SyncQueue implements Runnable {
    private final Alarm alarm;
    /**
     * True while a request is queued on the alarm; cleared by run and cancel.
     */
    private boolean alarmRequested;
    /**
     * Guards synchronizer scheduling and task collection; callers outside this class lock on it
     * directly.
     */
    final Object lock = new Object();

    private final boolean isUnitTestMode;

    public SyncQueue(@NotNull Alarm alarm) {
      this.alarm = alarm;
      isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();
    }

    public void request(Project project) {
      alarmRequested = true;
      // In unit-test mode the batch runs synchronously so tests see results without waiting on the
      // alarm.
      if (isUnitTestMode) {
        run();
      }
      else {
        alarm.addRequest(this, getAutoDelay(project));
      }
    }

    private static int getAutoDelay(@NotNull Project project) {
      // autoDelay values are milliseconds
      return getActiveConfigurations(project)
        .filter(configuration -> configuration.getPolicy() == UpdatePolicy.AUTO)
        .map(UpdateConfiguration::getAutoDelay)
        .<Integer>min(Integer::compareTo)
        .orElse(300);
    }

    static Stream<UpdateConfiguration> getActiveConfigurations(@NotNull Project project) {
      // Asks every provider about every session's process and keeps non-null answers, so one
      // process can yield several configurations.
      return Arrays.stream(XDebuggerManager.getInstance(project).getDebugSessions())
        .map(XDebugSession::getDebugProcess)
        .flatMap(process -> Arrays.stream(UpdateConfigurationProvider.EP_NAME.getExtensions())
          .map(provider -> provider.getConfiguration(process))
          .<UpdateConfiguration>filter(configuration -> configuration != null));
    }

    /**
     * Returns whether a queued request was removed; callers use the result to re-request, so
     * cancelling to reset the delay never loses pending work.
     */
    public boolean cancel() {
      if (!alarmRequested) {
        return false;
      }

      alarm.cancelRequest(this);
      alarmRequested = false;
      return true;
    }

    @Override
    public void run() {
      List<Runnable> tasks = null;
      // Tasks are only collected under the lock; they run after it is released, except when flush
      // calls run while already holding the lock.
      synchronized (lock) {
        alarmRequested = false;

        for (PsiSynchronizer synchronizer : PsiSynchronizer.EP_NAME.getExtensions()) {
          Runnable task = synchronizer.flushSyncTask();
          if (task != null) {
            if (tasks == null) {
              tasks = new SmartList<>();
            }
            tasks.add(task);
          }
        }
      }

      if (tasks != null) {
        for (Runnable task : tasks) {
          task.run();
        }
      }
    }
  }

  public void flush() {
    // Runs pending work immediately, but only if a request was actually queued; otherwise nothing
    // is flushed.
    synchronized (syncQueue.lock) {
      if (syncQueue.cancel()) {
        syncQueue.run();
      }
    }
  }

  void schedule(@NotNull Collection<PsiFile> psiFiles, Project project) {
    // Cancelling first and re-requesting afterwards restarts the delay; a request that was pending
    // is re-queued even when no new file is scheduled.
    synchronized (syncQueue.lock) {
      boolean hasFilesToSchedule = syncQueue.cancel();
      for (PsiFile psiFile : psiFiles) {
        // invalid files are skipped
        if (!psiFile.isValid()) {
          continue;
        }

        // Every file reaching here is expected to have a FileBasedSynchronizer for its type; the
        // assert states that precondition.
        FileBasedSynchronizer synchronizer = (FileBasedSynchronizer)PsiSynchronizer.get(psiFile.getFileType());
        assert synchronizer != null;
        if (synchronizer.scheduleFile(psiFile)) {
          hasFilesToSchedule = true;
        }
      }

      if (hasFilesToSchedule) {
        syncQueue.request(project);
      }
    }
  }

  private void start(@NotNull Project project, @NotNull UpdatePolicy updatePolicy) {
    // Increments both counters; the per-project counter is obtained from startTrackChanges, which
    // also creates it and the listeners on first use.
    applicationWideActiveDebugProcessCount++;
    startTrackChanges(project, updatePolicy).incrementAndGet();
  }

  void startChrome(@NotNull Project project) {
    // Chrome sessions use AUTO when update-on-changes is enabled, otherwise MANUAL, which skips
    // the lookup listeners.
    start(project, LiveEditOptions.getInstance().isChromeUpdateOnChanges() ? UpdatePolicy.AUTO : UpdatePolicy.MANUAL);
  }

  void end(@NotNull Project project) {
    end(project, null);
  }

  private void end(@NotNull Project project, @Nullable XDebugProcess debugProcess) {
    AtomicInteger activeDebugProcessCount = ACTIVE_DEBUG_PROCESS_COUNT.get(project);
    // No counter means start never ran for this project, so there is nothing to undo.
    if (activeDebugProcessCount == null) {
      return;
    }

    if (debugProcess != null && ApplicationInspector.getInstance().getUpdatePolicy(debugProcess, true) == UpdatePolicy.DISABLED) {
      return;
    }

    // Only when the project's count reaches zero are the AUTO listeners disposed; for example two
    // processes started then one stopped leaves the count at 1 and the listeners in place.
    applicationWideActiveDebugProcessCount--;

    if (activeDebugProcessCount.decrementAndGet() != 0) {
      return;
    }

    Disposable disposable = LIVE_LISTENERS_DISPOSABLE_KEY.get(project);
    if (disposable != null) {
      // Clearing the key before disposing lets a later AUTO start install a fresh disposable.
      LIVE_LISTENERS_DISPOSABLE_KEY.set(project, null);
      Disposer.dispose(disposable);
    }
  }

  @NotNull
  private AtomicInteger startTrackChanges(@NotNull Project project, @NotNull UpdatePolicy updatePolicy) {
    // compareAndSet lets only the first caller subscribe; the connection has no parent, so it
    // lives as long as the application bus.
    if (applicationWideListenersAdded.compareAndSet(false, true)) {
      ApplicationManager.getApplication().getMessageBus().connect()
        .subscribe(VirtualFileManager.VFS_CHANGES, new LiveEditBulkFileListener(this));
    }

    AtomicInteger activeDebugProcessCount = ACTIVE_DEBUG_PROCESS_COUNT.get(project);
    if (activeDebugProcessCount == null) {
      activeDebugProcessCount = new AtomicInteger();
      ACTIVE_DEBUG_PROCESS_COUNT.set(project, activeDebugProcessCount);
      // The POM listener is added once per project, with the project as parent disposable,
      // together with its counter.
      PomManager.getModel(project).addModelListener(new MyPomModelListener(project), project);
    }

    // Lookup listeners are installed only for AUTO and only once while the disposable exists; a
    // MANUAL start before an AUTO one leaves them absent until the AUTO start.
    if (updatePolicy == UpdatePolicy.AUTO && !LIVE_LISTENERS_DISPOSABLE_KEY.isIn(project)) {
      Disposable disposable = Disposer.newDisposable();
      LIVE_LISTENERS_DISPOSABLE_KEY.set(project, disposable);
      Disposer.register(project, disposable);

      LookupManager.getInstance(project).addPropertyChangeListener(new PropertyChangeListener() {
        @Override
        public void propertyChange(@NotNull PropertyChangeEvent event) {
          // Reacts only to a newly active lookup, ignoring other property changes and the lookup
          // closing.
          if (!"activeLookup".equals(event.getPropertyName())) {
            return;
          }

          Lookup lookup = (Lookup)event.getNewValue();
          if (lookup == null) {
            return;
          }

          PsiElement element = lookup.getPsiElement();
          if (element == null) {
            return;
          }

          PsiFile file = lookup.getPsiFile();
          // Lookups in non-physical files are ignored, as they have no real file to sync.
          if (!file.isPhysical()) {
            return;
          }

          RangeValueSynchronizer synchronizer = RangeValueSynchronizerFactory.find(element, file, LOOKUP_SYNCHRONIZER_FACTORY_EP_NAME);
          if (synchronizer != null) {
            lookup.addLookupListener(new LiveLookupListener(lookup, synchronizer));
          }
        }
      }, disposable);
    }
    return activeDebugProcessCount;
  }

  public boolean isOperable() {
    // Application-wide check; unit-test mode always counts as operable.
    return applicationWideActiveDebugProcessCount > 0 || ApplicationManager.getApplication().isUnitTestMode();
  }

  public boolean isOperable(@NotNull Project project) {
    // Fast path on the shared counter before reading the project's own counter.
    if (applicationWideActiveDebugProcessCount == 0) {
      return false;
    }
    AtomicInteger count = ACTIVE_DEBUG_PROCESS_COUNT.get(project);
    return count != null && count.get() > 0;
  }

  public boolean isLiveOperable(@NotNull Project project) {
    return LIVE_LISTENERS_DISPOSABLE_KEY.isIn(project);
  }

  public boolean isOperableForBrowser(@NotNull Project project) {
    // Parsed as (isOperable(project) && hasConnections) || unitTestMode.
    return isOperable(project) && BrowserConnectionManager.getInstance().hasConnections() || ApplicationManager.getApplication().isUnitTestMode();
  }

  private class MyPomModelListener implements PomModelListener {
    private final Project project;
    /**
     * Limits the enable-live-edit notification to the first qualifying change for this project's
     * listener.
     */
    private final AtomicBoolean notifiedAboutExtension = new AtomicBoolean(false);

    private MyPomModelListener(@NotNull Project project) {
      this.project = project;
    }

    @Override
    public void modelChanged(PomModelEvent event) {
      for (PomModelAspect aspect : event.getChangedAspects()) {
        // Only the tree aspect is processed, and only its first occurrence.
        if (aspect instanceof TreeAspect) {
          update((TreeChangeEvent) event.getChangeSet(aspect));
          break;
        }
      }
    }

    @Override
    public boolean isAspectChangeInteresting(PomModelAspect aspect) {
      // Makes the POM model skip this listener entirely while the project has no counted debug
      // process.
      return isOperable(project) && aspect instanceof TreeAspect;
    }

    private void update(TreeChangeEvent changeSet) {
      PsiFile file = (PsiFile)changeSet.getRootElement().getPsi();
      // Change roots that are not physical files, or whose PSI is absent, are not synchronized.
      if (file == null || !file.isPhysical()) {
        return;
      }

      VirtualFile virtualFile = file.getViewProvider().getVirtualFile();
      // ignore LightVirtualFile
      if (virtualFile instanceof LightVirtualFile) {
        return;
      }

      synchronized (ignoredFiles) {
        if (ignoredFiles.contains(virtualFile)) {
          return;
        }
      }

      FileType virtualFileType = virtualFile.getFileType();
      if (ProjectCoreUtil.isProjectOrWorkspaceFile(virtualFile, virtualFileType)) {
        return;
      }

      FileType fileType = file.getFileType();
      // Skips files whose PSI type differs from the virtual file's type, such as injected or
      // templated views, except JSPX, which is let through regardless.
      if (fileType != StdFileTypes.JSPX && virtualFileType != fileType) {
        return;
      }

      PsiSynchronizer synchronizer = PsiSynchronizer.get(fileType);
      if (synchronizer == null) {
        return;
      }

      synchronized (syncQueue.lock) {
        // Same cancel-then-request pattern as schedule: the delay restarts on each change and work
        // already pending is re-requested even if this change schedules nothing.
        boolean canceled = syncQueue.cancel();
        boolean hasFilesToScheduled = false;
        for (ASTNode changedElement : changeSet.getChangedElements()) {
          TreeChange treeChange = changeSet.getChangesByElement(changedElement);
          PsiElement psiParent = changedElement.getPsi();
          if (psiParent == null) {
            continue;
          }

          for (ASTNode treeElement : treeChange.getAffectedChildren()) {
            int changeType = treeChange.getChangeByChild(treeElement).getChangeType();
            // Each affected child is offered to the synchronizer with its change type and parent;
            // any true result marks the batch as needing a flush.
            if (synchronizer.schedule(changeType, treeElement.getPsi(), psiParent, file)) {
              hasFilesToScheduled = true;
            }
          }
        }

        if (hasFilesToScheduled || canceled) {
          syncQueue.request(project);
        }

        if (!hasFilesToScheduled) {
          return;
        }

        // Shows the hint only when the update-app option is off, the file is HTML or CSS, a
        // BrowserChromeDebugProcess session is running, and it has not been shown before.
        if (LiveEditOptions.getInstance().isChromeUpdateApp() ||
            (fileType != HtmlFileType.INSTANCE && fileType != CssFileType.INSTANCE) ||
            !isLiveEditSessionRun() ||
            !notifiedAboutExtension.compareAndSet(false, true)) {
          return;
        }

        final Notification notification = NOTIFICATION_GROUP_ENABLE
          .createNotification(LiveEditBundle.message("notification.enable.live.edit.header"),
                              LiveEditBundle.message("notification.enable.live.edit.content"), NotificationType.WARNING,
                              new NotificationListener() {
                                @Override
                                public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
                                  // Link descriptions select the action: 1 opens a browser page, 2
                                  // enables update-app and element highlighting then asks to
                                  // restart the session, 3 turns this group's notifications off.
                                  if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
                                    return;
                                  }

                                  if ("1".equals(event.getDescription())) {
                                    BrowserUtil.browse("https://chrome.google.com/webstore/detail/jetbrains-ide-support/hmhgeddbohgjknpmjagkdomcpobmllji");
                                  }
                                  else if ("2".equals(event.getDescription())) {
                                    LiveEditOptions.getInstance().setChromeUpdateApp(true);
                                    LiveEditOptions.getInstance().setElementHighlighting(true, true);
                                    notification.hideBalloon();
                                    final Notification restartNotification = NOTIFICATION_GROUP_ENABLE
                                      .createNotification(null, null,
                                                          LiveEditBundle.message("notification.restart.session"),
                                                          NotificationType.INFORMATION, null);
                                    restartNotification.notify(MyPomModelListener.this.project);
                                  }
                                  else if ("3".equals(event.getDescription())) {
                                    NotificationsConfiguration.getNotificationsConfiguration()
                                      .changeSettings(NOTIFICATION_GROUP_ENABLE.getDisplayId(), NotificationDisplayType.NONE, false,
                                                      false);
                                    notification.hideBalloon();
                                  }
                                }
                              });

        notification.notify(project);
      }
    }

    private boolean isLiveEditSessionRun() {
      // True when any session of the project is driven by a BrowserChromeDebugProcess.
      return Arrays.stream(XDebuggerManager.getInstance(project).getDebugSessions())
        .anyMatch(s -> s.getDebugProcess() instanceof BrowserChromeDebugProcess);
    }
  }

  public void ignoreFile(@NotNull VirtualFile file, boolean value) {
    synchronized (ignoredFiles) {
      // Adding is skipped when the file is already present, so each file appears at most once;
      // ignored files are dropped early in MyPomModelListener.update.
      if (!value) {
        ignoredFiles.remove(file);
      }
      else if (!ignoredFiles.contains(file)) {
        ignoredFiles.add(file);
      }
    }
  }
}
