package com.jetbrains.liveEdit

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.containers.EmptyIterator
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.debugger.wip.BrowserChromeDebugProcess
import com.jetbrains.debugger.wip.extension.JbWipVm
import com.jetbrains.debugger.wip.extension.RemoteDebugger
import com.jetbrains.liveEdit.update.getUpdatePolicy
import org.jetbrains.debugger.Vm
import org.jetbrains.wip.WipVm
import kotlin.reflect.KClass

/**
 * Shared logger for the live-edit package, registered under the ApplicationInspectorImpl class
 * name.
 */
val LOG: Logger = Logger.getInstance(ApplicationInspectorImpl::class.java)

internal fun getBrowserChromeDebugProcesses(project: Project): List<BrowserChromeDebugProcess> = XDebuggerManager.getInstance(project).getDebugProcesses(BrowserChromeDebugProcess::class.java)

internal fun doHighlight(selector: CharSequence, selectorSubject: ApplicationInspector.SelectorSubject, remoteDebugger: RemoteDebugger) {
  // The arguments go positionally as tab id, selector, then the subject's enum ordinal, so
  // reordering SelectorSubject constants changes what the inspector receives.
  remoteDebugger.sendInspectorCommand("Dom", "highlightElement", arrayOf(remoteDebugger.tabId, selector, selectorSubject.ordinal))
}

/**
 * Empty for a disposed project or when no Chrome debug process is registered, so callers can
 * iterate without null or disposal checks.
 */
internal val Project.activeJbVmIterator: Iterator<JbWipVm>
  get() = if (isDisposed) {
    EmptyIterator.getInstance<JbWipVm>()
  }
  else {
    val processes = getBrowserChromeDebugProcesses(this)
    if (processes.isEmpty()) EmptyIterator.getInstance<JbWipVm>() else ActiveVmIterator(processes)
  }

internal val Project.activeWipVmIterator: kotlin.collections.Iterator<WipVm> get() {
  // Unlike activeJbVmIterator, this one also yields nothing when the Chrome update-on-changes
  // option is off.
  if (isDisposed || !LiveEditOptions.getInstance().isChromeUpdateOnChanges) {
    return EmptyIterator.getInstance<WipVm>()
  }

  val processes = getBrowserChromeDebugProcesses(this)
  return if (processes.isEmpty()) EmptyIterator.getInstance<WipVm>() else ActiveVmIterator2(processes)
}

/**
 * Inline so the consumer lambda can use non-local returns; processes without a main VM or with a
 * DISABLED update policy are skipped.
 */
internal inline fun <T : JavaScriptDebugProcess<*>> Project.processDebugProcesses(aClass: KClass<T>, consumer: (debugProcess: T, vm: Vm, updatePolicy: UpdatePolicy) -> Unit) {
  for (debugProcess in XDebuggerManager.getInstance(this).getDebugProcesses(aClass.java)) {
    val vm = debugProcess.mainVm ?: continue
    val updatePolicy = debugProcess.getUpdatePolicy()
    // Identity comparison against the DISABLED constant.
    if (updatePolicy === UpdatePolicy.DISABLED) {
      continue
    }
    consumer(debugProcess, vm, updatePolicy)
  }
}
