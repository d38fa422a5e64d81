/*
 * Routes live-edit requests from the IDE to attached browser debug sessions: element highlighting,
 * DOM property and HTML edits, page reloads, and CSS and script updates. Most entry points walk
 * the project's debug processes, skip any without a main VM, and act on each remaining VM.
 * Stylesheet lists are loaded once per VM through a ListAsyncValueLoader kept in
 * vmToStylesheetsCache; the map is read and filled under its own lock, and an entry is dropped
 * when its VM or debug process is disposed. updateApplication runs the script update first, then
 * the stylesheet update, and joins both through a two-step ActionCallback before reporting.
 */
package com.jetbrains.liveEdit

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.css.CssDeclaration
import com.intellij.psi.css.CssFileType
import com.intellij.util.Processor
import com.intellij.xdebugger.XDebugProcess
import com.jetbrains.debugger.wip.BrowserChromeDebugProcess
import com.jetbrains.debugger.wip.ChromeDebugProcess
import com.jetbrains.debugger.wip.extension.JbWipVm
import com.jetbrains.debugger.wip.reloadPage
import com.jetbrains.liveEdit.highlighting.ElementHighlighter
import com.jetbrains.liveEdit.update.ApplicationUpdater
import com.jetbrains.liveEdit.update.CssEventHandler
import com.jetbrains.liveEdit.update.CssHelper
import com.jetbrains.liveEdit.update.EffectiveFileScriptProcessor
import com.jetbrains.liveEdit.update.FileScriptProcessor
import com.jetbrains.liveEdit.update.ListAsyncValueLoader
import com.jetbrains.liveEdit.update.RemoteCssStyleSheet
import com.jetbrains.liveEdit.update.getUpdatePolicy
import com.jetbrains.liveEdit.update.notifyNothingToUpdate
import gnu.trove.THashMap
import java.util.concurrent.atomic.AtomicInteger
import org.jetbrains.concurrency.AsyncValueLoader
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.rejectedPromise
import org.jetbrains.concurrency.toPromise
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.css.StyleSheetAddedEventData
import org.jetbrains.wip.protocol.css.StyleSheetChangedEventData
import org.jetbrains.wip.protocol.css.StyleSheetRemovedEventData
import org.jetbrains.wip.protocol.overlay.HideHighlight
import org.jetbrains.wip.protocol.page.FrameDetachedEventData
import org.jetbrains.wip.protocol.page.FrameNavigatedEventData
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.containers.EmptyIterator
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.debugger.wip.extension.RemoteDebugger
import org.jetbrains.debugger.Vm
import kotlin.reflect.KClass

/**
 * Each override sends commands to every matching session rather than to one chosen session.
 */
class ApplicationInspectorImpl : ApplicationInspector() {
  /**
   * Shared by updateApplication, clearUpdateState and both schedule paths, so scheduling and
   * blacklist state set by one call is seen by the others.
   */
  internal val applicationUpdater = ApplicationUpdater()

  /**
   * One loader per VM; filled in createAndCacheStylesheetsInfoLoader and read in getStyleSheets,
   * so a VM's stylesheet list is requested once and reused until the entry is removed.
   */
  val vmToStylesheetsCache: MutableMap<WipVm, ListAsyncValueLoader> = THashMap<WipVm, ListAsyncValueLoader>()

  /**
   * Uses activeJbVmIterator, which checks only that the project is not disposed, so this runs even
   * when the live-update option is off.
   */
  override fun reloadPagesContainingElement(project: Project, selector: CharSequence) {
    for (vm in project.activeJbVmIterator) {
      val remoteDebugger = vm.remoteDebugger
      remoteDebugger.sendInspectorCommand("Dom", "reloadPagesContainingElement", arrayOf<Any?>(remoteDebugger.tabId, selector))
    }
  }

  /**
   * Applies the given processor to every stylesheet matched to the file, in each browser session.
   */
  override fun reloadPagesContainingCss(project: Project, file: VirtualFile) {
    processStyleSheets(project, file, reloadPagesContainingCssProcessor)
  }

  /**
   * The processor is built from the first debug process that has a main VM and reset once for the
   * file; later processes reuse that same processor to visit their own scripts.
   */
  override fun reloadPagesContainingScript(project: Project, file: VirtualFile) {
    var processor: FileScriptProcessor? = null
    for (debugProcess in getBrowserChromeDebugProcesses(project)) {
      val vm = debugProcess.mainVm ?: continue
      if (processor == null) {
        processor = reloadPagesScriptProcessor(vm, debugProcess, debugProcess)
        processor.reset(file)
      }

      vm.scriptManager.forEachScript(scriptVisitor(processor))
    }
  }

  /**
   * activeWipVmIterator is empty when the live-update option is off, so no page is reloaded then.
   */
  override fun reloadPages(project: Project) {
    for (vm in project.activeWipVmIterator) {
      reloadPage(vm.commandProcessor)
    }
  }

  override fun highlightElement(project: Project, file: VirtualFile, selector: CharSequence, selectorSubject: SelectorSubject) {
    for (vm in project.activeJbVmIterator) {
      doHighlight(selector, selectorSubject, vm.remoteDebugger)
    }
  }

  /**
   * JbWipVm sessions get the custom inspector command with their tab id; any other WipVm gets the
   * protocol HideHighlight command instead.
   */
  override fun hideHighlight(project: Project) {
    for (vm in project.activeWipVmIterator) {
      if (vm is JbWipVm) {
        val remoteDebugger = vm.remoteDebugger
        remoteDebugger.sendInspectorCommand("Dom", "hideHighlight", arrayOf<Any?>(remoteDebugger.tabId))
      }
      else {
        vm.commandProcessor.send(HideHighlight())
      }
    }
  }

  /**
   * debugProcessStopped is not consulted; the policy depends only on the debug process.
   */
  override fun getUpdatePolicy(debugProcess: XDebugProcess, debugProcessStopped: Boolean): UpdatePolicy {
    return getUpdatePolicy(debugProcess)
  }

  override fun clearUpdateState(debugProcess: XDebugProcess) {
    applicationUpdater.clearUpdateState(debugProcess, false)
  }

  /**
   * Only browser sessions with a main VM and a policy other than DISABLED receive the change.
   */
  override fun setProperty(project: Project,
                           selector: CharSequence,
                           selectorSubject: SelectorSubject,
                           name: CharSequence,
                           value: CharSequence?,
                           isStyle: Boolean) {
    project.processDebugProcesses(BrowserChromeDebugProcess::class, setPropertyProcessor(selector, selectorSubject, name, value, isStyle))
  }

  override fun setOuterHtml(project: Project, selector: CharSequence, selectorSubject: SelectorSubject, outerHtml: CharSequence) {
    project.processDebugProcesses(BrowserChromeDebugProcess::class, setOuterHtmlProcessor(selector, selectorSubject, outerHtml))
  }

  /**
   * For plain CSS files the element highlight is hidden first, then the declaration value is
   * written into every matching stylesheet.
   */
  override fun setCssProperty(project: Project, file: VirtualFile, cssDeclaration: CssDeclaration, value: CharSequence?) {
    if (file.fileType === CssFileType.INSTANCE) {
      ElementHighlighter.getInstance().hideHighlighting()
    }

    processStyleSheets(project, file, CssHelper.createSetCssPropertyProcessor(cssDeclaration, value))
  }

  /**
   * If the VM's stylesheet promise has already succeeded, blockingGet(0) returns at once and the
   * processor runs synchronously; otherwise it runs later on success, and on failure it never runs
   * for that session.
   */
  private fun processStyleSheets(project: Project, file: VirtualFile, processor: Processor<RemoteCssStyleSheet>) {
    for (debugProcess in getBrowserChromeDebugProcesses(project)) {
      val vm = debugProcess.mainVm as WipVm? ?: continue
      val fileFinder = debugProcess.finder
      val promise = getStyleSheets(debugProcess, vm)
      if (promise.isSucceeded) {
        CssHelper.processStylesheets(promise.blockingGet(0)!!, file, fileFinder, processor)
      }
      else {
        promise.onSuccess(processStyleSheetsHandler(file, fileFinder, processor))
      }
    }
  }

  override fun scheduleUpdateCss(project: Project, files: Collection<VirtualFile>, synchronizer: InSingleFileBasedSynchronizer) {
    project.processDebugProcesses(ChromeDebugProcess::class, scheduleUpdateCssProcessor(files))
  }

  /**
   * The main VM must be a WipVm, or the cast throws; the stylesheets are handled asynchronously
   * once loaded.
   */
  private fun scheduleUpdateCssProcessor(files: Collection<VirtualFile>): (ChromeDebugProcess, Vm, UpdatePolicy) -> Unit = { debugProcess, vm, policy ->
    getStyleSheets(debugProcess, vm as WipVm).onSuccess { styleSheetsHandler(it, files, debugProcess, policy) }
  }

  /**
   * Returns the script promise alone when scripts are rejected or the process is not Chrome;
   * otherwise a promise that completes after both the script and stylesheet steps mark the shared
   * callback done.
   */
  override fun updateApplication(debugProcess: JavaScriptDebugProcess<*>): Promise<*> {
    val nothingToUpdateCounter = AtomicInteger(1)
    val scriptCallback = applicationUpdater.updateScripts(debugProcess, nothingToUpdateCounter)
    if (scriptCallback.state == Promise.State.REJECTED || debugProcess !is ChromeDebugProcess) {
      // A counter of 0 after updateScripts on this early path means notifyNothingToUpdate is sent
      // here, since no stylesheet step follows.
      if (nothingToUpdateCounter.get() == 0) {
        notifyNothingToUpdate(debugProcess)
      }
      return scriptCallback
    }

    // Counts the stylesheet step as one more pending unit; for example, 0 after scripts becomes 1
    // before the stylesheet handlers see it.
    nothingToUpdateCounter.incrementAndGet()

    // Done only after it is marked done twice, once per step.
    val callback = ActionCallback(2)
    scriptCallback.onSuccess(scriptsUpdatedHandler(callback)).onError(scriptsFailedHandler(callback))

    // Script handlers are already attached to callback, but without a main VM the caller gets a
    // rejected promise instead of it.
    val vm = debugProcess.mainVm as WipVm?
    if (vm == null) {
      return rejectedPromise<Any?>()
    }
    else {
      getStyleSheets(debugProcess, vm)
        .onSuccess(styleSheetsUpdatedHandler(this, debugProcess, callback, nothingToUpdateCounter, vm))
        .onError(styleSheetsFailedHandler(callback))
      return callback.doWhenDone(updateDoneHandler(nothingToUpdateCounter, debugProcess)).toPromise()
    }
  }

  /**
   * Lookup and loader creation share one synchronized block, so concurrent callers for the same VM
   * get the same loader.
   */
  private fun getStyleSheets(debugProcess: ChromeDebugProcess, vm: WipVm): Promise<MutableList<RemoteCssStyleSheet>> {
    synchronized(vmToStylesheetsCache) {
      val promise = vmToStylesheetsCache.get(vm)?.get()
      if (promise != null) {
        return promise
      }

      val processor = vm.commandProcessor
      // the vm is the disposable parent if it is disposable, otherwise the debug process
      val loader = createAndCacheStylesheetsInfoLoader(vm, processor, vm as? Disposable ?: (debugProcess as Disposable), debugProcess.session.project)
      return loader.get()
    }
  }

  /**
   * Caches the new loader, ties its removal to parent's disposal, and subscribes this VM's
   * stylesheet added, removed and changed events and frame detached and navigated events to a
   * CssEventHandler.
   */
  private fun createAndCacheStylesheetsInfoLoader(vm: WipVm, commandProcessor: WipCommandProcessor, parent: Disposable, project: Project): AsyncValueLoader<MutableList<RemoteCssStyleSheet>> {
    val loader = ListAsyncValueLoader(commandProcessor)
    vmToStylesheetsCache[vm] = loader
    // Removes the entry when parent is disposed, so a disposed VM does not remain as a key holding
    // its loader.
    Disposer.register(parent, object : Disposable {
      override fun dispose() {
        vmToStylesheetsCache.remove(vm)
      }
    })

    val cssEventHandler = CssEventHandler(this, project)
    commandProcessor.eventMap.addMulti(StyleSheetAddedEventData.TYPE
                                     , StyleSheetRemovedEventData.TYPE
                                     , FrameDetachedEventData.TYPE
                                     , FrameNavigatedEventData.TYPE
                                     , StyleSheetChangedEventData.TYPE, eventHandler = styleSheetEventHandler(cssEventHandler, vm))

    return loader
  }

  /**
   * Returns without action when there is no main VM or no stylesheet matches the changed files.
   * MANUAL policy only schedules; any other policy first reports stylesheets built from the
   * synchronizer's incorrect files and updates automatically only when nothing was reported.
   */
  private fun styleSheetsHandler(styleSheets: MutableList<RemoteCssStyleSheet>, files: Collection<VirtualFile>, debugProcess: ChromeDebugProcess, policy: UpdatePolicy) {
    val vm = debugProcess.mainVm ?: return
    val cssSynchronizer = PsiSynchronizer.EP_NAME.findExtension(CssSynchronizer::class.java)
    val effectiveFiles = CssHelper.collectEffective(styleSheets, files, debugProcess.session.project, debugProcess.finder)
    if (effectiveFiles.isEmpty()) {
      return
    }

    if (policy == UpdatePolicy.MANUAL) {
      applicationUpdater.schedule(effectiveFiles, debugProcess)
    }
    else if (!applicationUpdater.notifyIfHasIncorrectFiles(CssHelper.collectEffective(styleSheets, cssSynchronizer.incorrectFiles, debugProcess.session.project, debugProcess.finder), debugProcess)) {
      applicationUpdater.autoTriggeredUpdate(effectiveFiles, debugProcess, vm, cssSynchronizer, CssHelper.createSetSourceExecutor(styleSheets, debugProcess))
    }
  }

  /**
   * The blacklist check runs before the effective-file lookup for MANUAL and after it for AUTO,
   * with a different flag in each case.
   */
  override fun scheduleUpdateScrips(project: Project, files: Collection<VirtualFile>, synchronizer: InSingleFileBasedSynchronizer) {
    var incorrectVirtualFiles: List<VirtualFile>? = null
    project.processDebugProcesses(JavaScriptDebugProcess::class) { debugProcess, vm, policy ->
      if (policy == UpdatePolicy.MANUAL && applicationUpdater.checkIsBlackListed(debugProcess, false)) {
        return@processDebugProcesses
      }

      val result = EffectiveFileScriptProcessor.getEffective(files, debugProcess, vm)
      if (result.effectiveFiles.isEmpty() && result.transformedFiles.isEmpty()) {
        return@processDebugProcesses
      }

      if (policy == UpdatePolicy.AUTO && applicationUpdater.checkIsBlackListed(debugProcess, true)) {
        return@processDebugProcesses
      }

      if (policy == UpdatePolicy.MANUAL) {
        applicationUpdater.scheduleUpdateScripts(result)
      }
      else {
        // Fetched at most once per call and shared by every debug process in the loop.
        if (incorrectVirtualFiles == null) {
          incorrectVirtualFiles = synchronizer.incorrectFiles
        }

        if (!applicationUpdater.notifyIfHasIncorrectFiles(EffectiveFileScriptProcessor.getEffectiveFiles(incorrectVirtualFiles!!, debugProcess, vm), debugProcess)) {
          applicationUpdater.autoTriggeredUpdate(result, vm, synchronizer)
        }
      }
    }
  }
}

/**
 * Logger shared by the top-level functions and classes of this package.
 */
val LOG: Logger = Logger.getInstance(ApplicationInspectorImpl::class.java)

internal fun getBrowserChromeDebugProcesses(project: Project): List<BrowserChromeDebugProcess> = XDebuggerManager.getInstance(project).getDebugProcesses(BrowserChromeDebugProcess::class.java)

/**
 * The subject is sent as its ordinal, so reordering SelectorSubject constants changes the number
 * the page side receives.
 */
internal fun doHighlight(selector: CharSequence, selectorSubject: ApplicationInspector.SelectorSubject, remoteDebugger: RemoteDebugger) {
  remoteDebugger.sendInspectorCommand("Dom", "highlightElement", arrayOf(remoteDebugger.tabId, selector, selectorSubject.ordinal))
}

/**
 * Empty when the project is disposed or has no browser debug processes; unlike activeWipVmIterator
 * it ignores the live-update option.
 */
internal val Project.activeJbVmIterator: Iterator<JbWipVm>
  get() = if (isDisposed) {
    EmptyIterator.getInstance<JbWipVm>()
  }
  else {
    val processes = getBrowserChromeDebugProcesses(this)
    if (processes.isEmpty()) EmptyIterator.getInstance<JbWipVm>() else ActiveVmIterator(processes)
  }

/**
 * Empty when the project is disposed, the live-update option is off, or no browser debug process
 * exists.
 */
internal val Project.activeWipVmIterator: kotlin.collections.Iterator<WipVm> get() {
  if (isDisposed || !LiveEditOptions.getInstance().isChromeUpdateOnChanges) {
    return EmptyIterator.getInstance<WipVm>()
  }

  val processes = getBrowserChromeDebugProcesses(this)
  return if (processes.isEmpty()) EmptyIterator.getInstance<WipVm>() else ActiveVmIterator2(processes)
}

/**
 * Skips processes without a main VM and those whose policy is DISABLED, so the consumer only ever
 * receives an enabled policy and a non-null VM.
 */
internal inline fun <T : JavaScriptDebugProcess<*>> Project.processDebugProcesses(aClass: KClass<T>, consumer: (debugProcess: T, vm: Vm, updatePolicy: UpdatePolicy) -> Unit) {
  for (debugProcess in XDebuggerManager.getInstance(this).getDebugProcesses(aClass.java)) {
    val vm = debugProcess.mainVm ?: continue
    val updatePolicy = getUpdatePolicy(debugProcess)
    if (updatePolicy === UpdatePolicy.DISABLED) {
      continue
    }
    consumer(debugProcess, vm, updatePolicy)
  }
}
