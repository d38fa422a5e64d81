/*
 * Builds the callbacks that live edit runs for each VM of a debug session. Script and style sheet
 * processors reload the pages whose sources come from a file. The DOM processors send property and
 * outer HTML changes as inspector commands, but only to VMs reached through the browser extension.
 * The remaining Consumers and Runnables settle an ActionCallback or share an AtomicInteger:
 * styleSheetsUpdatedHandler counts it down for each VM that has nothing scheduled, and
 * updateDoneHandler reports nothing to update once it reads zero.
 */
package com.jetbrains.liveEdit

import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Consumer
import com.intellij.util.Processor
import com.intellij.xdebugger.XDebugProcess
import com.jetbrains.debugger.wip.BrowserChromeDebugProcess
import com.jetbrains.debugger.wip.ChromeDebugProcess
import com.jetbrains.debugger.wip.extension.JbWipVm
import com.jetbrains.debugger.wip.reloadPage
import com.jetbrains.liveEdit.update.CssEventHandler
import com.jetbrains.liveEdit.update.CssHelper
import com.jetbrains.liveEdit.update.FileScriptProcessor
import com.jetbrains.liveEdit.update.RemoteCssStyleSheet
import com.jetbrains.liveEdit.update.notifyNothingToUpdate
import java.util.concurrent.atomic.AtomicInteger
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.Vm
import org.jetbrains.wip.WipVm

// The processors and handlers ApplicationInspectorImpl hands its work to.

/** Reloads the page of the VM once one of its scripts comes from the file. */
internal fun reloadPagesScriptProcessor(vm: Vm, debugProcess: JavaScriptDebugProcess<*>, @Suppress("UNUSED_PARAMETER") session: XDebugProcess): FileScriptProcessor {
  return object : FileScriptProcessor(debugProcess) {
    override fun processFileScript(file: VirtualFile, script: Script): Boolean {
      (vm as? WipVm)?.let { reloadPage(it.commandProcessor) }
      // The result is false whether or not a reload was sent.
      return false
    }
  }
}

/**
 * Each call goes to process of this one processor instance.
 */
internal fun scriptVisitor(processor: FileScriptProcessor): (Script) -> Boolean = processor::process

internal fun setPropertyProcessor(selector: CharSequence, selectorSubject: ApplicationInspector.SelectorSubject, name: CharSequence, value: CharSequence?, isStyle: Boolean): (BrowserChromeDebugProcess, Vm, UpdatePolicy) -> Unit {
  // The first and third arguments are ignored; only a JbWipVm can take the extension's inspector
  // commands, so any other VM receives nothing.
  return { _, vm, _ ->
    if (vm is JbWipVm) {
      val remoteDebugger = vm.remoteDebugger
      // The arguments go by position: tab, selector, subject, name, value, style flag. The subject
      // travels as its ordinal, so ELEMENT is 0 and DOCUMENT is 1.
      remoteDebugger.sendInspectorCommand("Dom", "setProperty", arrayOf(remoteDebugger.tabId, selector, selectorSubject.ordinal, name, value, isStyle))
    }
  }
}

internal fun setOuterHtmlProcessor(selector: CharSequence, selectorSubject: ApplicationInspector.SelectorSubject, outerHtml: CharSequence): (BrowserChromeDebugProcess, Vm, UpdatePolicy) -> Unit {
  return { _, vm, _ ->
    if (vm is JbWipVm) {
      val remoteDebugger = vm.remoteDebugger
      // Same order as setProperty, with the outer HTML in place of name, value and flag.
      remoteDebugger.sendInspectorCommand("Dom", "setOuterHtml", arrayOf(remoteDebugger.tabId, selector, selectorSubject.ordinal, outerHtml))
    }
  }
}

/** Reloads the pages whose style sheet comes from the file: once per page. */
internal val reloadPagesContainingCssProcessor = Processor<RemoteCssStyleSheet> { styleSheet ->
  reloadPage(styleSheet.commandProcessor)
  // True tells the caller to go on to the next style sheet, so the page of each matching style
  // sheet is reloaded.
  true
}

internal fun processStyleSheetsHandler(file: VirtualFile, fileFinder: DebuggableFileFinder, processor: Processor<RemoteCssStyleSheet>) = Consumer<MutableList<RemoteCssStyleSheet>> {
  // Receives the VM's style sheets; CssHelper, with the file finder, decides which of them belong
  // to the file before the processor sees them.
  CssHelper.processStylesheets(it, file, fileFinder, processor)
}

internal fun scriptsUpdatedHandler(callback: ActionCallback) = Consumer<Any?> { callback.setDone() }

/**
 * The throwable is not passed on; the callback is only marked rejected.
 */
internal fun scriptsFailedHandler(callback: ActionCallback) = Consumer<Throwable> { callback.setRejected() }

internal fun styleSheetsFailedHandler(callback: ActionCallback) = Consumer<Throwable> { callback.setRejected() }

/** Sends the style sheets kept for the update action to the page's style sheets; with none, the counter goes down by one. */
internal fun styleSheetsUpdatedHandler(inspector: ApplicationInspectorImpl, debugProcess: ChromeDebugProcess, callback: ActionCallback, nothingToUpdateCounter: AtomicInteger, vm: WipVm): Consumer<MutableList<RemoteCssStyleSheet>> {
  return Consumer { styleSheets ->
    val files = inspector.applicationUpdater.takeScheduledStyleSheets(debugProcess)
    if (files.isEmpty()) {
      // This VM has nothing to update, so it takes one off the shared count that updateDoneHandler
      // reads.
      nothingToUpdateCounter.decrementAndGet()
    }
    else {
      // Throws if no CssSynchronizer is registered in the extension point.
      val synchronizer = PsiSynchronizer.EP_NAME.findExtension(CssSynchronizer::class.java)!!
      // The new sources are set through an executor built from the style sheets this VM reported.
      inspector.applicationUpdater.autoTriggeredUpdate(files, debugProcess, vm, synchronizer, CssHelper.createSetSourceExecutor(styleSheets, debugProcess))
    }
    // Reached in both branches, once autoTriggeredUpdate has returned.
    callback.setDone()
  }
}

internal fun updateDoneHandler(nothingToUpdateCounter: AtomicInteger, debugProcess: XDebugProcess) = Runnable {
  // If the counter was set to 2 and both VMs had nothing to update, two decrements leave 0 and the
  // notification is shown; at 1 it is not.
  if (nothingToUpdateCounter.get() == 0) {
    notifyNothingToUpdate(debugProcess)
  }
}

/**
 * The VM is passed along with each event, so the handler knows which VM it came from.
 */
internal fun styleSheetEventHandler(cssEventHandler: CssEventHandler, vm: WipVm): (Any) -> Unit = { cssEventHandler.handle(vm, it) }
