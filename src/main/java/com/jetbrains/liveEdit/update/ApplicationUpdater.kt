/*
 * Pushes edited script and style sheet sources into a running debugged application and reports the
 * outcome as notifications. The update configuration of a debug process is looked up from
 * extensions. Each debug process gets an UpdateState, which holds scripts and style sheets kept
 * for the update action and a per-file map of in-flight script hot swaps. A script update goes
 * from updateScripts to collectSources, which reads texts under a read action and rejects files
 * with syntax errors. It then goes to setScriptSource, which registers a task in the map before
 * sending. processResult or the error handler removes that task, settles its callback and only
 * then runs any queued newer text for the file.
 */
package com.jetbrains.liveEdit.update

import com.intellij.javascript.debugger.JsFileUtil
import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.psi.impl.PsiManagerEx
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.SmartList
import com.intellij.xdebugger.XDebugProcess
import com.jetbrains.liveEdit.ApplicationInspector
import com.jetbrains.liveEdit.FileBasedSynchronizer
import com.jetbrains.liveEdit.InSingleFileBasedSynchronizer
import com.jetbrains.liveEdit.LiveEditBundle
import com.jetbrains.liveEdit.LiveEditOptions
import com.jetbrains.liveEdit.UpdatePolicy
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.jetbrains.liveEdit.JsSynchronizer
import com.jetbrains.liveEdit.PsiSynchronizer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.jetbrains.concurrency.rejectedPromise
import org.jetbrains.concurrency.resolvedPromise
import javax.swing.event.HyperlinkEvent
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.Vm
import org.jetbrains.v8.HotSwapScriptManager
import org.jetbrains.v8.liveEditProtocol.ScriptLiveChangeResult
import org.jetbrains.v8.liveEditProtocol.ScriptLiveChangeResult.ChangeStatus

/**
 * Shown in the Debug tool window; used for warnings and general information.
 */
val NOTIFICATION_GROUP = NotificationGroup.toolWindowGroup("LiveEdit", ToolWindowId.DEBUG)
/**
 * Log-only group, used so that successful script updates don't pop up.
 */
val MINOR_NOTIFICATION_GROUP = NotificationGroup.logOnlyGroup("LiveEdit Minor")

/**
 * DISABLED when no extension gives a configuration for this debug process.
 */
fun getUpdatePolicy(debugProcess: XDebugProcess): UpdatePolicy {
  return getUpdateConfiguration(debugProcess)?.policy ?: UpdatePolicy.DISABLED
}

/**
 * The first extension, in registration order, that returns a non-null configuration wins; later
 * ones are not asked.
 */
fun getUpdateConfiguration(debugProcess: XDebugProcess): UpdateConfiguration? {
  for (extension in UpdateConfigurationProvider.EP_NAME.extensions) {
    extension.getConfiguration(debugProcess)?.let {
      return it
    }
  }
  return null
}

/**
 * Clicking a link in a notification that has this listener expires it and turns the
 * restartIfHotSwapFailed option off for good.
 */
private val DISABLE_AUTO_RESTART_IF_HOTSWAP_FAILED_NOTIFICATION_LISTENER = object : NotificationListener.Adapter() {
  override fun hyperlinkActivated(notification: Notification, e: HyperlinkEvent) {
    notification.expire()
    LiveEditOptions.getInstance().restartIfHotSwapFailed = false
  }
}

/**
 * Keeps at most one hot swap per file in flight, guarded by the map's lock. A call made while one
 * is running sends nothing and returns the running task's promise, which settles with the earlier
 * text's result.
 */
internal fun setScriptSource(text: CharSequence, script: Script, vm: Vm, file: VirtualFile, debugProcess: XDebugProcess, state: UpdateState): Promise<UpdateScriptResult> {
  val callback: AsyncPromise<UpdateScriptResult>

  synchronized (state.scriptHotSwapTaskMap) {
    val task = state.scriptHotSwapTaskMap.get(file)
    if (task != null) {
      // a hot swap for this file is in progress: remember the latest text and run it after the current one
      if (task.text != text) {
        task.text = text
        task.nextTask = { setScriptSource(text, script, vm, file, debugProcess, state) }
      }
      return task.callback
    }

    val task1 = ScriptHotSwapTask(text)
    // Registered before sending, so a concurrent call for the same file finds it and queues
    // instead of sending in parallel.
    state.scriptHotSwapTaskMap.put(file, task1)
    callback = task1.callback
  }

  // The cast throws if the VM's script manager can't hot swap; checkIsBlackListed tests for
  // exactly that type.
  val promise = (vm.scriptManager as HotSwapScriptManager).setSourceOnRemote(script, text)
  promise.onSuccess {
    processResult(file, it, state)
  }.onError(object : (Throwable) -> Unit {
    override operator fun invoke(error: Throwable) {
      // The entry put above is removed either here or in processResult, once per send, which the
      // !! relies on.
      val task = synchronized(state.scriptHotSwapTaskMap) {
        state.scriptHotSwapTaskMap.remove(file)!!
      }
      val message = error.message
      // A "Script not found" error settles the task as CHANGED with the message as explanation,
      // shows no warning and does not run the queued text.
      if (message == null || message.indexOf("Script not found") < 0) {
        task.callback.setError(error)
        if (!message.isNullOrEmpty()) {
          warn(message!!, debugProcess, null)
        }
        // Queued newer text is still sent after a failed send.
        task.nextTask?.invoke()
      }
      else {
        task.callback.setResult(UpdateScriptResult(file, ChangeStatus.CHANGED, message))
      }
    }
  })
  return callback
}

/**
 * Removes the task before running the queued text, so that run registers a fresh task instead of
 * queueing behind itself.
 */
private fun processResult(file: VirtualFile, result: ScriptLiveChangeResult, state: UpdateState) {
  val task = synchronized (state.scriptHotSwapTaskMap) {
    state.scriptHotSwapTaskMap.remove(file)!!
  }

  task.callback.setResult(UpdateScriptResult(file, result.status, result.getStatusExplanation()))
  if (result.status != ChangeStatus.CHANGED) {
    // Any status other than CHANGED lets the protocol result carry out its own recommended
    // follow-up.
    result.doRecommended()
  }
  task.nextTask?.invoke()
}

fun notifyNothingToUpdate(debugProcess: XDebugProcess) {
  inform(LiveEditBundle.message("nothing.to.update"), debugProcess)
}

/**
 * Returns texts in the order of files, or null after one warning per failing file. For three files
 * where the second has syntax errors, one warning is shown and nothing is sent.
 */
internal fun collectSources(debugProcess: XDebugProcess, synchronizer: InSingleFileBasedSynchronizer, files: List<VirtualFile>): Array<CharSequence>? {
  val psiManager = PsiManagerEx.getInstanceEx(debugProcess.session.project).fileManager

  var warnings: MutableList<String>? = null
  val sources = ApplicationManager.getApplication().runReadAction(Computable {
    Array<CharSequence>(files.size) { i ->
      val file = files[i]
      var text: CharSequence? = null
      // A cached PSI file is checked by the synchronizer, which also drops its pending elements
      // for it; null text means invalid.
      var psiFile = psiManager.getCachedPsiFile(file)
      if (psiFile != null) {
        text = synchronizer.getFileTextIfValidAndRemoveRelatedPendingElements(psiFile)
      }
      else {
        // Without a cached PSI file, one is loaded and its text is taken only if the tree has no
        // error elements.
        psiFile = psiManager.findFile(file)
        if (psiFile == null) {
          (warnings ?: SmartList<String>().also { warnings = it }).add("Cannot update ${getShortenedFilePath(file, debugProcess)}: internal error, cannot find PSI file")
          // A placeholder keeps the array size; the whole array is discarded because a warning was
          // recorded.
          return@Array ""
        }
        else if (!PsiTreeUtil.hasErrorElements(psiFile)) {
          text = FileBasedSynchronizer.getChars(psiFile)
        }
      }

      text ?: run {
        (warnings ?: SmartList<String>().also { warnings = it }).add("Cannot update ${getShortenedFilePath(file, debugProcess)}: contains syntax errors")
        ""
      }
    }
  })

  warnings?.let {
    for (s in it) {
      warn(s, debugProcess, null)
    }
    return null
  }
  return sources
}

internal fun notifyFileHasErrors(file: VirtualFile, debugProcess: XDebugProcess) {
  warn("Cannot update ${getShortenedFilePath(file, debugProcess)}: contains syntax errors", debugProcess, null)
}

private fun getShortenedFilePath(file: VirtualFile, debugProcess: XDebugProcess): String = JsFileUtil.getShortenedFilePath(file, debugProcess.session.project)

internal fun inform(message: String, debugProcess: XDebugProcess) {
  inform(message, debugProcess, null)
}

private fun inform(message: String, debugProcess: XDebugProcess, listener: NotificationListener?): Notification {
  return inform(NOTIFICATION_GROUP, message, debugProcess, listener)
}

private fun inform(notificationGroup: NotificationGroup, message: String, debugProcess: XDebugProcess, listener: NotificationListener?): Notification {
  val session = debugProcess.session
  // Empty title; the session name prefixes the message so several sessions can be told apart.
  val notification = notificationGroup.createNotification("", "${session.sessionName}: $message", NotificationType.INFORMATION, listener)
  notification.notify(session.project)
  return notification
}

fun warn(message: String, debugProcess: XDebugProcess, listener: NotificationListener?): Notification {
  val session = debugProcess.session
  val notification = NOTIFICATION_GROUP.createNotification("", "${session.sessionName}: $message", NotificationType.WARNING, listener)
  // Only notifications carrying a listener, i.e. with an actionable link, are marked important.
  if (listener != null) {
    notification.isImportant = true
  }
  notification.notify(session.project)
  return notification
}

/**
 * Clears the update state of the debug process and asks its update configuration to restart the application.
 */
fun restart(debugProcess: XDebugProcess) {
  // Requires a configuration to exist. The state is cleared first, so changes kept before the
  // restart are not sent to the new run.
  val updateConfiguration = getUpdateConfiguration(debugProcess)!!
  ApplicationInspector.getInstance().clearUpdateState(debugProcess)
  updateConfiguration.restart(debugProcess)
}

/**
 * Sends changed scripts and style sheets to the applications of debug sessions: at once for sessions updated on
 * changes, else kept per debug process until the update action.
 */
class ApplicationUpdater {
  /**
   * One state per debug process, created lazily by getState and dropped by clearUpdateState.
   */
  private val states = ConcurrentHashMap<XDebugProcess, UpdateState>()

  private fun getState(debugProcess: XDebugProcess): UpdateState = states.getOrPut(debugProcess) { UpdateState() }

  /** Forgets what the debug process has waiting; with [keepScheduled] the changes kept for the update action stay. */
  fun clearUpdateState(debugProcess: XDebugProcess, keepScheduled: Boolean) {
    // Replaces the state with a fresh one. With keepScheduled only the scheduled scripts and style
    // sheets are copied over; in-flight hot swap tasks stay with the old state.
    val state = states.remove(debugProcess) ?: return
    if (keepScheduled) {
      getState(debugProcess).apply {
        scheduledScripts.putAll(state.scheduledScripts)
        scheduledStyleSheets.addAll(state.scheduledStyleSheets)
      }
    }
  }

  /** Keeps changed style sheets for the update action. */
  fun schedule(files: List<VirtualFile>, debugProcess: XDebugProcess) {
    val state = getState(debugProcess)
    synchronized(state) {
      state.scheduledStyleSheets.addAll(files)
    }
  }

  /** The style sheets kept for the update action, which no longer wait then. */
  fun takeScheduledStyleSheets(debugProcess: XDebugProcess): List<VirtualFile> {
    val state = getState(debugProcess)
    // Copy and clear happen under one lock, so a concurrently scheduled file is either taken now
    // or left for next time, never lost or taken twice.
    return synchronized(state) { state.scheduledStyleSheets.toList().also { state.scheduledStyleSheets.clear() } }
  }

  /** Keeps changed scripts for the update action. */
  fun scheduleUpdateScripts(result: EffectiveFileScriptProcessor.Result) {
    val state = getState(result.debugProcess)
    synchronized(state) {
      // A file already kept gets its script list replaced by the newer one.
      state.scheduledScripts.putAll(result.effectiveFiles)
    }
    // a file a server turns into a script reaches the page only with a reload
    result.transformedFiles.forEach { ApplicationInspector.getInstance().reloadPagesContainingScript(result.debugProcess.session.project, it) }
  }

  /** Tells of each file that has syntax errors; true when there is one. */
  fun notifyIfHasIncorrectFiles(files: List<VirtualFile>, debugProcess: XDebugProcess): Boolean {
    files.forEach { notifyFileHasErrors(it, debugProcess) }
    return files.isNotEmpty()
  }

  /**
   * A VM that cannot replace the source of a running script takes no script changes; when [notify], the user is told
   * that the change did not reach it.
   */
  fun checkIsBlackListed(debugProcess: JavaScriptDebugProcess<*>, notify: Boolean): Boolean {
    // With no main VM the process counts as unable to take script changes, and no warning is shown
    // even when notify is set.
    val vm = debugProcess.mainVm ?: return true
    if (vm.scriptManager is HotSwapScriptManager) {
      return false
    }
    if (notify) {
      warn(LiveEditBundle.message("cannot.update.scripts"), debugProcess, null)
    }
    return true
  }

  /** Sends the style sheets' new sources to the page's style sheets: at once after a change, or on the update action. */
  fun autoTriggeredUpdate(files: List<VirtualFile>, debugProcess: XDebugProcess, vm: Vm, synchronizer: InSingleFileBasedSynchronizer, executor: SetSourceExecutor) {
    // If any file has errors, none of the files is sent.
    val sources = collectSources(debugProcess, synchronizer, files) ?: return
    files.forEachIndexed { i, file -> executor.execute(file, sources[i]) }
  }

  /** Sends the changed scripts' sources to the VM at once. */
  fun autoTriggeredUpdate(result: EffectiveFileScriptProcessor.Result, vm: Vm, synchronizer: InSingleFileBasedSynchronizer) {
    if (result.effectiveFiles.isNotEmpty()) {
      updateScripts(result.effectiveFiles, result.debugProcess, vm, synchronizer)
    }
    result.transformedFiles.forEach { ApplicationInspector.getInstance().reloadPagesContainingScript(result.debugProcess.session.project, it) }
  }

  /** Sends the scripts kept for the update action; with none, [nothingToUpdateCounter] goes down by one. */
  fun updateScripts(debugProcess: JavaScriptDebugProcess<*>, nothingToUpdateCounter: AtomicInteger): Promise<*> {
    val vm = debugProcess.mainVm
    val state = getState(debugProcess)
    // Drains the kept scripts under the state's lock; the LinkedHashMap copy keeps the order they
    // were scheduled in.
    val scripts = synchronized(state) { LinkedHashMap(state.scheduledScripts).also { state.scheduledScripts.clear() } }
    if (vm == null || scripts.isEmpty()) {
      // Both a missing VM and an empty schedule count as nothing to update for this process.
      nothingToUpdateCounter.decrementAndGet()
      return resolvedPromise<Any?>(null)
    }
    // Assumes the JsSynchronizer extension is registered.
    val synchronizer = PsiSynchronizer.EP_NAME.findExtension(JsSynchronizer::class.java)!!
    return updateScripts(scripts, debugProcess, vm, synchronizer)
  }

  /** Sends the new sources of the files to their scripts; settles once each script has answered. */
  private fun updateScripts(scripts: Map<VirtualFile, List<Script>>, debugProcess: XDebugProcess, vm: Vm, synchronizer: InSingleFileBasedSynchronizer): Promise<*> {
    val files = scripts.keys.toList()
    // Any file with syntax errors rejects the whole batch before anything is sent.
    val sources = collectSources(debugProcess, synchronizer, files) ?: return rejectedPromise<Any?>("files contain errors")
    val state = getState(debugProcess)
    val done = AsyncPromise<Any?>()
    // One count per script, not per file: file a with two scripts and file b with one give 3, and
    // done resolves after the third answer.
    val left = AtomicInteger(files.sumOf { scripts.getValue(it).size })
    files.forEachIndexed { i, file ->
      for (script in scripts.getValue(file)) {
        // Every returned promise settles, whether on success, error or a shared in-flight task, so
        // each call counts down exactly once.
        setScriptSource(sources[i], script, vm, file, debugProcess, state)
          .onSuccess { result ->
            if (result.status == ChangeStatus.CHANGED) {
              // Successes go to the log only; a failure warns with the explanation, or with the
              // bare status when there is none.
              inform(MINOR_NOTIFICATION_GROUP, LiveEditBundle.message("script.updated", getShortenedFilePath(result.file, debugProcess)), debugProcess, null)
            }
            else {
              warn(LiveEditBundle.message("script.not.updated", getShortenedFilePath(result.file, debugProcess), result.explanation ?: result.status), debugProcess, null)
            }
          }
          .onProcessed { if (left.decrementAndGet() == 0) done.setResult(null) }
      }
    }
    return done
  }
}
