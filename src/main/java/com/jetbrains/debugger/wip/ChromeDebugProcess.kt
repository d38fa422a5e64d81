/*
 * Adapts the JavaScript debug process to VMs that speak the WIP protocol. Setup that needs a live
 * VM is deferred to onStart, which the connection runs on start. onStart registers handlers for
 * console, log, exception and message events and sends the async call stack depth from the
 * registry. Navigation clears the console and CSS state. Breakpoint muting reaches each VM as
 * SetSkipAllPauses, both before breakpoints are initialized and through setMuteBreakpoints.
 */
package com.jetbrains.debugger.wip

import com.intellij.execution.ExecutionResult
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.V8ValueMarkerProvider
import com.intellij.javascript.debugger.actions.JSDropFrameAction
import com.intellij.openapi.actionSystem.Anchor
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.PairFunction
import com.intellij.util.Url
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.Location
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.wip.NodeWipVm
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.WipCssManager
import org.jetbrains.wip.protocol.console.MessageAddedEventData
import org.jetbrains.wip.protocol.debugger.SetAsyncCallStackDepth
import org.jetbrains.wip.protocol.debugger.SetSkipAllPauses
import org.jetbrains.wip.protocol.log.EntryAddedEventData
import org.jetbrains.wip.protocol.runtime.ConsoleAPICalledEventData
import org.jetbrains.wip.protocol.runtime.ExceptionThrownEventData

public open class ChromeDebugProcess(
        session: XDebugSession,
        finder: DebuggableFileFinder,
        connection: VmConnection<out WipVm>,
        executionResult: ExecutionResult? = null) : JavaScriptDebugProcess<VmConnection<out WipVm>>(session, finder, connection, executionResult) {
  /**
   * Optional callback used by getBreakpointLanguageHint; while it is null, no language hint is
   * returned.
   */
  private var breakpointLanguageHint: PairFunction<XLineBreakpoint<*>, Location, String>? = null

  init {
    // Deferred so that handler registration and the stack depth command go to a VM that has
    // started.
    connection.executeOnStart { vm -> onStart(vm) }
    cssManager = WipCssManager(this)

    // On navigation, console output and CSS state from the previous page are cleared, so stale
    // entries do not carry over.
    connection.addDebugListener(object : DebugEventListener {
      override fun navigated(newUrl: String) {
        consolePrinter.clear()
        cssManager?.clear()
      }
    })
  }

  protected fun onStart(vm: WipVm) {
    // The returned object is invoked like a function, pairing each event type with the handler
    // that processes it.
    val addMessageHandler = OnStartMessageHandler(this, vm)

    addMessageHandler(ConsoleAPICalledEventData.TYPE_2, ConsoleApiHandler(vm))

    addMessageHandler(EntryAddedEventData.TYPE_2, EntryAddedHandler(vm))
    addMessageHandler(ExceptionThrownEventData.TYPE_2, ExceptionThrownHandler(vm))
    addMessageHandler(MessageAddedEventData.TYPE_2, MessageAddedHandler(vm))

    // The registry value is read again on every start, so a changed setting applies to the next
    // VM.
    val asyncCallStackDepth = Registry.get("js.debugger.async.call.stack.depth").asInteger()
    vm.commandProcessor.send(SetAsyncCallStackDepth(asyncCallStackDepth))
  }

  override fun getBreakpointLanguageHint(breakpoint: XLineBreakpoint<*>?, location: Location): String? = breakpointLanguageHint?.`fun`(breakpoint, location)

  public fun setBreakpointLanguageHint(breakpointLanguageHint: PairFunction<XLineBreakpoint<*>, Location, String>?) {
    this.breakpointLanguageHint = breakpointLanguageHint
  }

  override fun getCurrentLocationUrl(): Url? {
    val activeOrMainVm = activeOrMainVm as WipVm?
    return activeOrMainVm?.currentUrl
  }

  override val valueMarkerProvider: V8ValueMarkerProvider by lazy { createValueMarkerProvider(this) }

  /**
   * True only when the current VM is a NodeWipVm; isFilePathRegexpCreator checks mainVm instead.
   */
  override fun isFilesOnlyInLocalFileSystem(): Boolean = vm is NodeWipVm

  override fun registerAdditionalActions(leftToolbar: DefaultActionGroup, topToolbar: DefaultActionGroup, settings: DefaultActionGroup) {
    super.registerAdditionalActions(leftToolbar, topToolbar, settings)
    // Places the drop frame action just before the RunToCursor action in the top toolbar.
    topToolbar.addAction(JSDropFrameAction(), Constraints(Anchor.BEFORE, "RunToCursor"))
  }

  /**
   * Sends the session's muted state before breakpoints are set, so a muted session does not pause
   * while they are initialized.
   */
  override fun beforeInitBreakpoints(vm: Vm) {
    (vm as? WipVm)?.let { it.commandProcessor?.send(SetSkipAllPauses(session.areBreakpointsMuted())) }
    super.beforeInitBreakpoints(vm)
  }

  /**
   * Skips VMs that are not WipVm and VMs with no command processor.
   */
  fun setMuteBreakpoints(state: Boolean) {
    for (vm in collectVMs) {
      (vm as? WipVm)?.let { it.commandProcessor?.send(SetSkipAllPauses(state)) }
    }
  }

  override fun isFilePathRegexpCreator(): Boolean = mainVm is NodeWipVm
}
