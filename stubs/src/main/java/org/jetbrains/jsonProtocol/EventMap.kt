// Stands in for the host IDE's API: the handlers of protocol events by method name.
package org.jetbrains.jsonProtocol

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

abstract class EventType<T, R>(val methodName: String) {
  abstract fun read(protocolReader: R, params: JsonObject): T
}

class EventMap<R>(private val protocolReader: R) {
  private val nameToHandler = ConcurrentHashMap<String, MutableList<(Any?) -> Unit>>()
  private val nameToType = ConcurrentHashMap<String, EventType<*, R>>()

  fun <T> add(type: EventType<T, R>, handler: (T) -> Unit) {
    nameToType[type.methodName] = type
    @Suppress("UNCHECKED_CAST")
    nameToHandler.getOrPut(type.methodName) { CopyOnWriteArrayList() }.add(handler as (Any?) -> Unit)
  }

  fun <T> addMulti(vararg types: EventType<out T, R>, eventHandler: (T) -> Unit) {
    for (type in types) {
      add(type, eventHandler)
    }
  }

  @JvmName("addMultiArray")
  fun <T> addMulti(types: Array<out EventType<out T, R>>, eventHandler: (T) -> Unit) {
    addMulti(*types, eventHandler = eventHandler)
  }

  /** Reads the event's data with its type and hands it to the handlers; false when nobody listens to the method. */
  fun handleEvent(method: String, params: JsonObject): Boolean {
    val type = nameToType[method] ?: return false
    val data = type.read(protocolReader, params)
    for (handler in nameToHandler[method].orEmpty()) {
      handler(data)
    }
    return true
  }
}
