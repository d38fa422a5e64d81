/*
 * Builders for CSS domain commands, and Gson-read shapes of their results and of style sheet
 * events. Each command function returns a WipRequest whose params are written as it is built. A
 * request given a result class has its response read into that class; one without a result class
 * resolves with null. Each event class carries a TYPE made by eventType, for adding a handler to
 * an EventMap.
 */
package org.jetbrains.wip.protocol.css

import org.jetbrains.jsonProtocol.OutMessage
import org.jetbrains.jsonProtocol.writeInt
import org.jetbrains.jsonProtocol.writeString
import org.jetbrains.wip.protocol.WipRequest
import org.jetbrains.wip.protocol.eventType

fun Enable(): WipRequest<Unit> = WipRequest("CSS.enable")

/**
 * Resolves with the sheet's whole text.
 */
fun GetStyleSheetText(styleSheetId: CharSequence): WipRequest<GetStyleSheetTextResult> = WipRequest("CSS.getStyleSheetText", GetStyleSheetTextResult::class.java).apply {
  writeString("styleSheetId", styleSheetId)
}

/**
 * Passes no result class, so the promise resolves with null.
 */
fun SetStyleSheetText(styleSheetId: CharSequence, text: CharSequence): WipRequest<Unit> = WipRequest<Unit>("CSS.setStyleSheetText").apply {
  writeString("styleSheetId", styleSheetId)
  writeString("text", text)
}

fun SetStyleTexts(edits: List<StyleDeclarationEdit>): WipRequest<SetStyleTextsResult> = WipRequest<SetStyleTextsResult>("CSS.setStyleTexts").apply {
  writeList("edits", edits)
}

/**
 * A range of a style sheet's text: zero-based lines and columns.
 */
class SourceRange(startLine: Int, startColumn: Int, endLine: Int, endColumn: Int) : OutMessage() {
  init {
    writeInt("startLine", startLine)
    writeInt("startColumn", startColumn)
    writeInt("endLine", endLine)
    writeInt("endColumn", endColumn)
  }
}

/**
 * Replaces the text of [range] in the style sheet with [text].
 */
class StyleDeclarationEdit(styleSheetId: CharSequence, range: SourceRange, text: CharSequence) : OutMessage() {
  init {
    writeString("styleSheetId", styleSheetId)
    // The range goes in as a nested object with its four numbers.
    writeMessage("range", range)
    writeString("text", text)
  }
}

class SetStyleTextsResult

class GetStyleSheetTextResult {
  /**
   * A field absent from the JSON keeps its initial value, so a missing text reads as an empty
   * string.
   */
  private val text: String = ""

  fun text(): String = text
}

class CSSStyleSheetHeaderValue {
  private val styleSheetId: String = ""
  private val sourceURL: String = ""
  private val frameId: String = ""

  fun styleSheetId(): String = styleSheetId

  fun sourceURL(): String = sourceURL

  fun frameId(): String = frameId
}

class StyleSheetAddedEventData {
  private val header: CSSStyleSheetHeaderValue? = null

  /**
   * Throws when the event's params had no header.
   */
  fun header(): CSSStyleSheetHeaderValue = header!!

  companion object {
    val TYPE = eventType("CSS.styleSheetAdded", StyleSheetAddedEventData::class.java)
  }
}

class StyleSheetRemovedEventData {
  private val styleSheetId: String = ""

  fun styleSheetId(): String = styleSheetId

  companion object {
    val TYPE = eventType("CSS.styleSheetRemoved", StyleSheetRemovedEventData::class.java)
  }
}

class StyleSheetChangedEventData {
  private val styleSheetId: String = ""

  fun styleSheetId(): String = styleSheetId

  companion object {
    val TYPE = eventType("CSS.styleSheetChanged", StyleSheetChangedEventData::class.java)
  }
}
