package com.jetbrains.liveEdit

import com.jetbrains.debugger.wip.BrowserChromeDebugProcess
import com.jetbrains.debugger.wip.extension.JbWipVm
import org.jetbrains.wip.WipVm

/** The VMs of the browser debug processes reached through the IDE's browser extension. */
internal class ActiveVmIterator(processes: List<BrowserChromeDebugProcess>) : Iterator<JbWipVm> by processes.mapNotNull({ it.mainVm as? JbWipVm }).iterator()

/** The VMs of the browser debug processes. */
internal class ActiveVmIterator2(processes: List<BrowserChromeDebugProcess>) : Iterator<WipVm> by processes.mapNotNull({ it.mainVm as? WipVm }).iterator()
