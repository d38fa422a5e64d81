/*
 * Builders for Debugger domain commands, and the shapes Gson reads for the setScriptSource result
 * and the scriptParsed event. WipScriptManager sends Enable and SetScriptSource and listens for
 * scriptParsed through TYPE.
 */
package org.jetbrains.wip.protocol.debugger

import org.jetbrains.jsonProtocol.writeBoolean
import org.jetbrains.jsonProtocol.writeInt
import org.jetbrains.jsonProtocol.writeString
import org.jetbrains.wip.protocol.WipRequest
import org.jetbrains.wip.protocol.eventType
import org.jetbrains.wip.protocol.runtime.ExceptionDetailsValue

fun Enable(): WipRequest<Unit> = WipRequest("Debugger.enable")

fun SetAsyncCallStackDepth(maxDepth: Int): WipRequest<Unit> = WipRequest<Unit>("Debugger.setAsyncCallStackDepth").apply {
  writeInt("maxDepth", maxDepth)
}

fun SetSkipAllPauses(skip: Boolean): WipRequest<Unit> = WipRequest<Unit>("Debugger.setSkipAllPauses").apply {
  writeBoolean("skip", skip)
}

/**
 * The response is read into SetScriptSourceResult. Its exceptionDetails stays null when the new
 * source compiled.
 */
fun SetScriptSource(scriptId: CharSequence, scriptSource: CharSequence): WipRequest<SetScriptSourceResult> = WipRequest("Debugger.setScriptSource", SetScriptSourceResult::class.java).apply {
  writeString("scriptId", scriptId)
  writeString("scriptSource", scriptSource)
}

/**
 * Exception details are given when the new source does not compile.
 */
class SetScriptSourceResult {
  /**
   * Reads as false when the response leaves it out.
   */
  private val stackChanged: Boolean = false
  private val exceptionDetails: ExceptionDetailsValue? = null

  fun stackChanged(): Boolean = stackChanged

  fun exceptionDetails(): ExceptionDetailsValue? = exceptionDetails
}

class ScriptParsedEventData {
  private val scriptId: String = ""
  /**
   * Empty when the event has no url. WipScriptManager ignores such scripts.
   */
  private val url: String = ""

  fun scriptId(): String = scriptId

  fun url(): String = url

  companion object {
    val TYPE = eventType("Debugger.scriptParsed", ScriptParsedEventData::class.java)
  }
}
