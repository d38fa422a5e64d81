// Stands in for the host IDE's API: a named field of a usage statistics event.
package com.intellij.internal.statistic.eventLog.events

class EventField<T>(val name: String) {
  infix fun with(data: T): EventPair<T> = EventPair(this, data)
}

class EventPair<T>(val field: EventField<T>, val data: T)

object EventFields {
  @JvmStatic
  fun <T : Enum<*>> Enum(name: String, enumClass: Class<T>): EventField<T> = EventField(name)

  @JvmStatic
  fun Boolean(name: String): EventField<Boolean> = EventField(name)

  @JvmStatic
  fun Int(name: String): EventField<Int> = EventField(name)
}
