// Stands in for the host IDE's API: the parameters of an outgoing protocol message, written as JSON.
package org.jetbrains.jsonProtocol

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

open class OutMessage {
  /**
   * Parameters gather in a Gson object here, whereas the platform's OutMessage streams them
   * through a JSON writer into a byte buffer.
   */
  val params: JsonObject = JsonObject()

  fun writeMessage(name: String, value: OutMessage?) {
    if (value != null) {
      params.add(name, value.params)
    }
  }

  fun writeDoubleArray(name: String, value: DoubleArray) {
    params.add(name, JsonArray().apply { value.forEach { add(it) } })
  }

  fun writeList(name: String, value: List<OutMessage?>?) {
    if (value != null) {
      params.add(name, JsonArray().apply { value.forEach { add(it?.params) } })
    }
  }
}

fun OutMessage.writeString(name: String, value: CharSequence?) {
  if (value != null) {
    params.add(name, JsonPrimitive(value.toString()))
  }
}

fun OutMessage.writeString(name: String, value: CharSequence?, defaultValue: CharSequence?) {
  if (value != null && value != defaultValue) {
    writeString(name, value)
  }
}

fun OutMessage.writeBoolean(name: String, value: Boolean?) {
  if (value != null) {
    params.addProperty(name, value)
  }
}

fun OutMessage.writeInt(name: String, value: Int?) {
  if (value != null) {
    params.addProperty(name, value)
  }
}

fun OutMessage.writeDouble(name: String, value: Double?, defaultValue: Double?) {
  if (value != null && value != defaultValue) {
    params.addProperty(name, value)
  }
}

fun OutMessage.writeEnum(name: String, value: Enum<*>?) {
  if (value != null) {
    params.addProperty(name, value.toString())
  }
}
