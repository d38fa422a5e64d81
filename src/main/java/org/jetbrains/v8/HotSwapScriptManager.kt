package org.jetbrains.v8

import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.ScriptManager
import org.jetbrains.v8.liveEditProtocol.ScriptLiveChangeResult

/**
 * A script manager that can replace the source of a running script.
 */
interface HotSwapScriptManager : ScriptManager {
  /**
   * The promise gives the VM's result, CHANGED or COMPILE_ERROR.
   */
  fun setSourceOnRemote(script: Script, newSource: CharSequence): Promise<ScriptLiveChangeResult>
}
