// Stands in for the host IDE's API: the debug process of a JavaScript VM; registers the tabs of the providers in its session's window.
package com.intellij.javascript.debugger

import com.intellij.execution.ExecutionResult
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.xdebugger.DefaultDebugProcessHandler
import host.TextConsoleView
import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Disposer
import com.intellij.util.Url
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import java.util.concurrent.atomic.AtomicInteger
import org.jetbrains.debugger.Location
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection

abstract class JavaScriptDebugProcess<C : VmConnection<*>>(session: XDebugSession,
                                                           val finder: DebuggableFileFinder,
                                                           val connection: C,
                                                           val executionResult: ExecutionResult?) : XDebugProcess(session), Disposable {
  var cssManager: CssManager? = null

  val consolePrinter: ConsolePrinter = ConsolePrinter()

  val mainVm: Vm?
    get() = connection.vm

  /** The VM the session is suspended in; with no child VMs here, the main one. */
  val vm: Vm?
    get() = mainVm

  val activeOrMainVm: Vm?
    get() = vm ?: mainVm

  val collectVMs: List<Vm>
    get() = listOfNotNull(mainVm)

  open val valueMarkerProvider: V8ValueMarkerProvider?
    get() = null

  open val elementsInspectorEnabled: Boolean
    get() = false

  init {
    connection.executeOnStart { beforeInitBreakpoints(it) }
  }

  open fun getBreakpointLanguageHint(breakpoint: XLineBreakpoint<*>?, location: Location): String? = null

  open fun getCurrentLocationUrl(): Url? = null

  open fun isFilesOnlyInLocalFileSystem(): Boolean = false

  open fun isFilePathRegexpCreator(): Boolean = false

  /** Called once the VM is reached, before breakpoints are set in it. */
  open fun beforeInitBreakpoints(vm: Vm) {
  }

  override fun sessionInitialized() {
    val tabIdCounter = AtomicInteger()
    for (provider in RUNNER_CONTENT_PROVIDER_EP.extensionList) {
      @Suppress("UNCHECKED_CAST")
      provider.registerContent(session.ui, this as JavaScriptDebugProcess<out VmConnection<Vm>>, tabIdCounter)
    }
  }

  /** The process the session runs; a page or an attached VM has none of its own, so Stop only ends the session. */
  private val processHandler: ProcessHandler = executionResult?.processHandler ?: DefaultDebugProcessHandler()

  override fun getProcessHandler(): ProcessHandler = processHandler

  override fun createConsole(): ExecutionConsole = executionResult?.executionConsole ?: TextConsoleView()

  override fun stop() {
    Disposer.dispose(connection)
    Disposer.dispose(this)
  }

  override fun dispose() {
  }

  companion object {
    val RUNNER_CONTENT_PROVIDER_EP = ExtensionPointName<RunnerContentProvider>("JavaScript.runnerContentProvider")
  }
}

/** Adds tabs to the window of a JavaScript debug session. */
interface RunnerContentProvider {
  fun registerContent(ui: com.intellij.execution.ui.RunnerLayoutUi, debugProcess: JavaScriptDebugProcess<out VmConnection<Vm>>, tabIdCounter: AtomicInteger)
}

/** The style sheets a debug process knows of. */
interface CssManager {
  fun clear()
}

/** The debugger console: prints what the VM reports. */
class ConsolePrinter {
  fun print(text: String, isError: Boolean) {
    (if (isError) System.err else System.out).println(text)
  }

  fun clear() {
  }
}

/** Marks values in the debugger's variables view; plain here. */
open class V8ValueMarkerProvider
