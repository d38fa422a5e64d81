package org.jetbrains.wip.protocol

import com.google.gson.JsonObject
import org.jetbrains.jsonProtocol.OutMessage
import org.jetbrains.jsonProtocol.Request

/**
 * A Chrome DevTools protocol command: its "Domain.method" name and the params written into it; the result is read into
 * [resultType], or is null without it.
 */
open class WipRequest<RESULT>(override val methodName: String, val resultType: Class<RESULT>? = null) : OutMessage(), Request<RESULT> {
  /**
   * For example {"id":3,"method":"Page.enable"}, or with "params" when any were written.
   */
  override fun toJson(id: Int): String {
    val message = JsonObject()
    message.addProperty("id", id)
    message.addProperty("method", methodName)
    // An empty params object is left out of the message.
    if (params.size() > 0) {
      message.add("params", params)
    }
    return message.toString()
  }
}
