/*
 * Builds requests for the Overlay domain of the debugging protocol. Each function creates a
 * WipRequest named after a protocol method and fills it, inside apply, with its arguments written
 * as named parameters. It then returns that request. The type argument records the result the
 * caller expects: Unit for most of them, and GetHighlightObjectForTestResult for one. The
 * functions share no state, and each call yields a new request.
 */
package org.jetbrains.wip.protocol.overlay

import org.jetbrains.jsonProtocol.writeBoolean
import org.jetbrains.jsonProtocol.writeEnum
import org.jetbrains.jsonProtocol.writeInt
import org.jetbrains.jsonProtocol.writeString
import org.jetbrains.wip.protocol.WipRequest
import org.jetbrains.wip.protocol.dom.RGBA

// Methods
fun Disable(): WipRequest<Unit> = WipRequest("Overlay.disable")
/**
 * Enable and Disable take no parameters, so each request holds only the method name.
 */
fun Enable(): WipRequest<Unit> = WipRequest("Overlay.enable")
/**
 * Unlike the other requests here, this one is typed to expect a result object instead of Unit.
 */
fun GetHighlightObjectForTest(nodeId: Int): WipRequest<GetHighlightObjectForTestResult> = WipRequest<GetHighlightObjectForTestResult>("Overlay.getHighlightObjectForTest").apply {
  writeInt("nodeId", nodeId)
}
fun HideHighlight(): WipRequest<Unit> = WipRequest("Overlay.hideHighlight")
/**
 * The colors default to null and are passed to writeMessage unchanged.
 */
fun HighlightFrame(frameId: kotlin.CharSequence, contentColor: RGBA? = null, contentOutlineColor: RGBA? = null): WipRequest<Unit> = WipRequest<Unit>("Overlay.highlightFrame").apply {
  writeString("frameId", frameId)
  writeMessage("contentColor", contentColor)
  writeMessage("contentOutlineColor", contentOutlineColor)
}
/**
 * nodeId, backendNodeId and objectId are all optional, and nothing here requires any of them to be
 * set.
 */
fun HighlightNode(highlightConfig: HighlightConfig, nodeId: Int? = null, backendNodeId: Int? = null, objectId: kotlin.CharSequence? = null): WipRequest<Unit> = WipRequest<Unit>("Overlay.highlightNode").apply {
  writeMessage("highlightConfig", highlightConfig)
  writeInt("nodeId", nodeId)
  writeInt("backendNodeId", backendNodeId)
  writeString("objectId", objectId, null)
}
/**
 * The quad array is written whole, and its length is not checked here.
 */
fun HighlightQuad(quad: DoubleArray, color: RGBA? = null, outlineColor: RGBA? = null): WipRequest<Unit> = WipRequest<Unit>("Overlay.highlightQuad").apply {
  writeDoubleArray("quad", quad)
  writeMessage("color", color)
  writeMessage("outlineColor", outlineColor)
}
/**
 * The rectangle is given as integer origin and size, while HighlightQuad takes doubles.
 */
fun HighlightRect(x: Int, y: Int, width: Int, height: Int, color: RGBA? = null, outlineColor: RGBA? = null): WipRequest<Unit> = WipRequest<Unit>("Overlay.highlightRect").apply {
  writeInt("x", x)
  writeInt("y", y)
  writeInt("width", width)
  writeInt("height", height)
  writeMessage("color", color)
  writeMessage("outlineColor", outlineColor)
}
/**
 * The mode is handed to writeEnum as an InspectMode constant, not as a string.
 */
fun SetInspectMode(mode: InspectMode, highlightConfig: HighlightConfig? = null): WipRequest<Unit> = WipRequest<Unit>("Overlay.setInspectMode").apply {
  writeEnum("mode", mode)
  writeMessage("highlightConfig", highlightConfig)
}
fun SetPausedInDebuggerMessage(message: kotlin.CharSequence? = null): WipRequest<Unit> = WipRequest<Unit>("Overlay.setPausedInDebuggerMessage").apply {
  writeString("message", message, null)
}
fun SetShowDebugBorders(show: Boolean): WipRequest<Unit> = WipRequest<Unit>("Overlay.setShowDebugBorders").apply {
  writeBoolean("show", show)
}
fun SetShowFPSCounter(show: Boolean): WipRequest<Unit> = WipRequest<Unit>("Overlay.setShowFPSCounter").apply {
  writeBoolean("show", show)
}
/**
 * Unlike the other boolean setters, this one writes its flag under the key "result" rather than
 * "show".
 */
fun SetShowPaintRects(result: Boolean): WipRequest<Unit> = WipRequest<Unit>("Overlay.setShowPaintRects").apply {
  writeBoolean("result", result)
}
fun SetShowScrollBottleneckRects(show: Boolean): WipRequest<Unit> = WipRequest<Unit>("Overlay.setShowScrollBottleneckRects").apply {
  writeBoolean("show", show)
}
fun SetShowViewportSizeOnResize(show: Boolean): WipRequest<Unit> = WipRequest<Unit>("Overlay.setShowViewportSizeOnResize").apply {
  writeBoolean("show", show)
}
fun SetSuspended(suspended: Boolean): WipRequest<Unit> = WipRequest<Unit>("Overlay.setSuspended").apply {
  writeBoolean("suspended", suspended)
}
