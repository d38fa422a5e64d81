package com.jetbrains.debugger.wip

import com.intellij.execution.ExecutionResult
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.xdebugger.XDebugSession
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.wip.WipVm

/**
 * The debug process of a browser page: unlike a Node.js process, a page has a DOM, shown in the Elements tab.
 */
open class BrowserChromeDebugProcess(session: XDebugSession,
                                     finder: DebuggableFileFinder,
                                     connection: VmConnection<out WipVm>,
                                     executionResult: ExecutionResult? = null) : ChromeDebugProcess(session, finder, connection, executionResult) {
  /**
   * Returns true unconditionally; whether a given page actually has a DOM is not checked here.
   */
  override val elementsInspectorEnabled: Boolean
    get() = true
}
