package com.jetbrains.liveEdit.update

import com.intellij.execution.configurations.RunProfile
import com.intellij.xdebugger.XDebugProcess
import com.jetbrains.debugger.wip.BrowserChromeDebugProcess
import com.jetbrains.debugger.wip.reloadPage
import com.jetbrains.liveEdit.LiveEditOptions
import com.jetbrains.liveEdit.UpdatePolicy
import org.jetbrains.wip.WipVm

/**
 * Pages debugged in Chrome: updated on changes when the live edit settings say so, else on the update action;
 * restarting a page reloads it.
 */
class ChromeUpdateConfigurationProvider : UpdateConfigurationProvider() {
  override fun getConfiguration(debugProcess: XDebugProcess): UpdateConfiguration? {
    // Other debug processes are left to the other providers.
    if (debugProcess !is BrowserChromeDebugProcess) {
      return null
    }
    // Read each time a configuration is asked for, so a settings change applies to the next one.
    val policy = if (LiveEditOptions.getInstance().isChromeUpdateOnChanges) UpdatePolicy.AUTO else UpdatePolicy.MANUAL
    return object : UpdateConfiguration(policy, AUTO_DELAY) {
      override fun restart(debugProcess: XDebugProcess) {
        ((debugProcess as BrowserChromeDebugProcess).mainVm as WipVm?)?.let { reloadPage(it.commandProcessor) }
      }
    }
  }

  /** The configurations that debug pages are the host's; none of them is known here. */
  override fun isSupported(runProfile: RunProfile): Boolean = false

  private companion object {
    /**
     * In milliseconds, like autoDelay.
     */
    const val AUTO_DELAY = 300
  }
}
