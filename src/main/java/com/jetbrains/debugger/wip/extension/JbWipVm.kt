package com.jetbrains.debugger.wip.extension

import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.wip.WipVm

/**
 * A page reached through the IDE's browser extension, which also takes the extension's own inspector commands.
 */
class JbWipVm(debugListener: DebugEventListener, tabId: Int, sendMessage: (String) -> Unit) : WipVm(debugListener, sendMessage) {
  /**
   * Uses the VM's own command processor, so extension commands share its connection to the tab.
   */
  val remoteDebugger: RemoteDebugger = RemoteDebugger(tabId, commandProcessor)
}
