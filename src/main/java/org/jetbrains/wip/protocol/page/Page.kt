/*
 * Page domain commands and the Gson-read frame events. WipVm sends Enable and follows
 * frameNavigated through TYPE.
 */
package org.jetbrains.wip.protocol.page

import org.jetbrains.wip.protocol.WipRequest
import org.jetbrains.wip.protocol.eventType

fun Enable(): WipRequest<Unit> = WipRequest("Page.enable")

fun Reload(): WipRequest<Unit> = WipRequest("Page.reload")

class FrameValue {
  private val id: String = ""
  // Null when the JSON has none. WipVm takes such a frame as the main frame.
  private val parentId: String? = null
  private val url: String = ""

  fun id(): String = id

  fun parentId(): String? = parentId

  fun url(): String = url
}

class FrameNavigatedEventData {
  private val frame: FrameValue? = null

  /**
   * Throws when the event had no frame.
   */
  fun frame(): FrameValue = frame!!

  companion object {
    val TYPE = eventType("Page.frameNavigated", FrameNavigatedEventData::class.java)
  }
}

class FrameDetachedEventData {
  private val frameId: String = ""

  fun frameId(): String = frameId

  companion object {
    val TYPE = eventType("Page.frameDetached", FrameDetachedEventData::class.java)
  }
}
