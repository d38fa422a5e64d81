/*
 * Gson-read shape of the Log.entryAdded event: one entry with its level and text.
 */
package org.jetbrains.wip.protocol.log

import org.jetbrains.wip.protocol.eventType

class LogEntryValue {
  private val level: String = ""
  private val text: String = ""

  fun level(): String = level

  fun text(): String = text
}

class EntryAddedEventData {
  private val entry: LogEntryValue? = null

  /**
   * Throws when the params had no entry.
   */
  fun entry(): LogEntryValue = entry!!

  companion object {
    val TYPE_2 = eventType("Log.entryAdded", EntryAddedEventData::class.java)
  }
}
