/*
 * Gson-read shape of the Console.messageAdded event: a message with its level and text.
 */
package org.jetbrains.wip.protocol.console

import org.jetbrains.wip.protocol.eventType

class ConsoleMessageValue {
  private val level: String = ""
  private val text: String = ""

  fun level(): String = level

  fun text(): String = text
}

class MessageAddedEventData {
  private val message: ConsoleMessageValue? = null

  /**
   * Throws when the params had no message.
   */
  fun message(): ConsoleMessageValue = message!!

  companion object {
    val TYPE_2 = eventType("Console.messageAdded", MessageAddedEventData::class.java)
  }
}
