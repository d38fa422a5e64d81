/*
 * Tracks the scripts that Debugger.scriptParsed events report and replaces their source through
 * Debugger.setScriptSource. The constructor adds the event handler before it sends
 * Debugger.enable, so the scriptParsed events that follow enabling are caught. A script with an
 * empty URL is skipped. A script parsed again at a known URL replaces the older entry.
 */
package org.jetbrains.wip

import com.intellij.util.Url
import com.intellij.util.Urls
import java.util.concurrent.CopyOnWriteArrayList
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.Script
import org.jetbrains.v8.HotSwapScriptManager
import org.jetbrains.v8.liveEditProtocol.ScriptLiveChangeResult
import org.jetbrains.v8.liveEditProtocol.ScriptLiveChangeResult.ChangeStatus
import org.jetbrains.wip.protocol.debugger.Enable
import org.jetbrains.wip.protocol.debugger.ScriptParsedEventData
import org.jetbrains.wip.protocol.debugger.SetScriptSource

/**
 * Pairs the VM's script id, which setScriptSource needs, with the parsed URL.
 */
class WipScript(val id: String, override val url: Url) : Script

/**
 * The scripts the VM has parsed, as its Debugger domain reports them; their sources can be replaced while they run.
 */
class WipScriptManager(private val commandProcessor: WipCommandProcessor) : HotSwapScriptManager {
  /**
   * Iteration walks a snapshot, so an add from the event handler during forEachScript does not
   * disturb it.
   */
  private val scripts = CopyOnWriteArrayList<WipScript>()

  init {
    commandProcessor.eventMap.add(ScriptParsedEventData.TYPE) { event ->
      if (event.url().isNotEmpty()) {
        val url = Urls.parse(event.url())
        // Keeps at most one entry per URL, holding the newest id.
        scripts.removeIf { it.url == url }
        scripts.add(WipScript(event.scriptId(), url))
      }
    }
    commandProcessor.send(Enable())
  }

  /**
   * Stops as soon as the processor returns false.
   */
  override fun forEachScript(scriptProcessor: (Script) -> Boolean) {
    for (script in scripts) {
      if (!scriptProcessor(script)) {
        return
      }
    }
  }

  override fun setSourceOnRemote(script: Script, newSource: CharSequence): Promise<ScriptLiveChangeResult> {
    // Only a WipScript from this manager can be passed. A null result or one without exception
    // details counts as CHANGED.
    return commandProcessor.send(SetScriptSource((script as WipScript).id, newSource)).then { result ->
      val error = result?.exceptionDetails()
      if (error == null) ScriptLiveChangeResult(ChangeStatus.CHANGED, null) else ScriptLiveChangeResult(ChangeStatus.COMPILE_ERROR, error.text())
    }
  }
}
