package org.jetbrains.wip.protocol

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.jetbrains.jsonProtocol.EventType

/**
 * Reads event data and command results from the JSON the other end sends.
 */
class ProtocolResponseReader {
  /**
   * Gson fills private fields by name, so each field must be named as its JSON key. Keys that are
   * absent keep the field's initial value, and unknown keys are ignored.
   */
  private val gson = Gson()

  fun <T> read(json: JsonElement, type: Class<T>): T = gson.fromJson(json, type)
}

/**
 * The type of the event named [methodName], whose params are read into [dataClass].
 */
fun <T> eventType(methodName: String, dataClass: Class<T>): EventType<T, ProtocolResponseReader> =
  object : EventType<T, ProtocolResponseReader>(methodName) {
    // Only the event's params are read, not the whole message.
    override fun read(protocolReader: ProtocolResponseReader, params: JsonObject): T = protocolReader.read(params, dataClass)
  }
