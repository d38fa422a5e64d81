package org.jetbrains.wip.protocol

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.jetbrains.jsonProtocol.EventType
import org.jetbrains.wip.protocol.css.GetStyleSheetTextResult
import org.jetbrains.wip.protocol.debugger.SetScriptSourceResult
import org.jetbrains.wip.protocol.dom.GetDocumentResult

/**
 * Reads event data and command results from the JSON the other end sends.
 */
class ProtocolResponseReader {
  private val gson = Gson()

  fun <T> read(json: JsonElement, type: Class<T>): T = gson.fromJson(json, type)

  /**
   * The result of a command, read into the type that the command's callers take it as; commands whose result nobody
   * reads resolve with null.
   */
  fun readResult(methodName: String, result: JsonObject): Any? {
    val type = RESULT_TYPES[methodName] ?: return null
    return read(result, type)
  }

  companion object {
    private val RESULT_TYPES = mapOf<String, Class<*>>(
      "CSS.getStyleSheetText" to GetStyleSheetTextResult::class.java,
      "DOM.getDocument" to GetDocumentResult::class.java,
      "Debugger.setScriptSource" to SetScriptSourceResult::class.java)
  }
}

/**
 * The type of the event named [methodName], whose params are read into [dataClass].
 */
fun <T> eventType(methodName: String, dataClass: Class<T>): EventType<T, ProtocolResponseReader> =
  object : EventType<T, ProtocolResponseReader>(methodName) {
    override fun read(protocolReader: ProtocolResponseReader, params: JsonObject): T = protocolReader.read(params, dataClass)
  }
