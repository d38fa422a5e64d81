package org.jetbrains.wip

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.jsonProtocol.EventMap
import org.jetbrains.jsonProtocol.Request
import org.jetbrains.wip.protocol.ProtocolResponseReader
import org.jetbrains.wip.protocol.WipRequest

/**
 * Sends protocol commands as JSON messages through [sendMessage] and settles each command's promise when the response
 * with its id comes back; other incoming messages are events, handed to [eventMap].
 */
class WipCommandProcessor(private val sendMessage: (String) -> Unit) {
  private val protocolReader = ProtocolResponseReader()
  val eventMap: EventMap<ProtocolResponseReader> = EventMap(protocolReader)

  private val lastId = AtomicInteger()
  /**
   * Entries are keyed by command id and are removed when the matching response arrives; the class
   * is null when no result is to be read.
   */
  private val pending = ConcurrentHashMap<Int, Pair<Class<*>?, AsyncPromise<Any?>>>()

  fun <RESULT> send(request: Request<RESULT>): Promise<RESULT> {
    // Ids start at 1 and each send takes a new one, so two commands in flight never share an
    // entry.
    val id = lastId.incrementAndGet()
    val promise = AsyncPromise<RESULT>()
    @Suppress("UNCHECKED_CAST")
    pending[id] = (request as? WipRequest<*>)?.resultType to (promise as AsyncPromise<Any?>)
    sendMessage(request.toJson(id))
    return promise
  }

  /** Handles one message that came from the other end. */
  fun processIncoming(text: String) {
    val message = JsonParser.parseString(text).asJsonObject
    if (message.has("id")) {
      // A response whose id has no entry is dropped.
      val (type, promise) = pending.remove(message.get("id").asInt) ?: return
      val error = message.getAsJsonObject("error")
      if (error != null) {
        promise.setError(RuntimeException(error.get("message")?.asString ?: error.toString()))
      }
      else {
        // An absent "result" reads as an empty object.
        promise.setResult(type?.let { protocolReader.read(message.getAsJsonObject("result") ?: JsonObject(), it) })
      }
    }
    else {
      // A message without "id" is an event; absent params read as an empty object.
      eventMap.handleEvent(message.get("method").asString, message.getAsJsonObject("params") ?: JsonObject())
    }
  }
}
