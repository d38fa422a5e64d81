package org.jetbrains.wip.protocol.overlay

import org.jetbrains.jsonProtocol.OutMessage
import org.jetbrains.jsonProtocol.writeBoolean
import org.jetbrains.wip.protocol.dom.RGBA

/**
 * How a highlighted node is drawn: the colours of its content, padding, border and margin boxes, and whether the
 * node's info label is shown.
 */
class HighlightConfig(showInfo: Boolean? = null,
                      contentColor: RGBA? = null,
                      paddingColor: RGBA? = null,
                      borderColor: RGBA? = null,
                      marginColor: RGBA? = null) : OutMessage() {
  /**
   * Every setting is optional and may be null.
   */
  init {
    writeBoolean("showInfo", showInfo)
    writeMessage("contentColor", contentColor)
    writeMessage("paddingColor", paddingColor)
    writeMessage("borderColor", borderColor)
    writeMessage("marginColor", marginColor)
  }
}

enum class InspectMode(private val protocolValue: String) {
  /**
   * Each constant carries the exact string the protocol uses.
   */
  SEARCH_FOR_NODE("searchForNode"), SEARCH_FOR_UA_SHADOW_DOM("searchForUAShadowDOM"), NONE("none");

  /**
   * Gives the protocol's string: SEARCH_FOR_NODE becomes "searchForNode".
   */
  override fun toString(): String = protocolValue
}

/**
 * Carries no fields; every key of the result is ignored.
 */
class GetHighlightObjectForTestResult
