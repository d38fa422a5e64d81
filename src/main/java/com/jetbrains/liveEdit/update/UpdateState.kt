package com.jetbrains.liveEdit.update

import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.debugger.Script
import org.jetbrains.v8.liveEditProtocol.ScriptLiveChangeResult.ChangeStatus

/**
 * A hot swap of a file's script in progress: [text] is what was sent last, [nextTask] sends a newer text once this
 * one is done.
 */
class ScriptHotSwapTask(var text: CharSequence) {
  val callback: AsyncPromise<UpdateScriptResult> = AsyncPromise()
  var nextTask: (() -> Unit)? = null
}

class UpdateScriptResult(val file: VirtualFile, val status: ChangeStatus, val explanation: String?)

/**
 * What one debug process has waiting or in progress: hot swaps, and the changes kept for the update action.
 */
class UpdateState {
  val scriptHotSwapTaskMap: MutableMap<VirtualFile, ScriptHotSwapTask> = HashMap()
  /**
   * Linked collections iterate files in the order they were first scheduled, and putting a file
   * again keeps its place.
   */
  val scheduledScripts: MutableMap<VirtualFile, List<Script>> = LinkedHashMap()
  val scheduledStyleSheets: MutableSet<VirtualFile> = LinkedHashSet()
}

/**
 * Sends the new source of a file to what the debugged application loaded from it.
 */
interface SetSourceExecutor {
  fun execute(file: VirtualFile, source: CharSequence): List<org.jetbrains.concurrency.Promise<*>>
}
