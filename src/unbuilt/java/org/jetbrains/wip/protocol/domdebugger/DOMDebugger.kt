/*
 * Builds request objects for the DOMDebugger protocol domain without sending them. Each function
 * creates a WipRequest named by its domain-qualified method string, writes its arguments under
 * fixed keys in parameter order, and returns the request to the caller. The type argument records
 * the expected result type, which is Unit for every function here except GetEventListeners. Set
 * and remove functions come in pairs that take the same parameters.
 */
package org.jetbrains.wip.protocol.domdebugger

import org.jetbrains.jsonProtocol.writeBoolean
import org.jetbrains.jsonProtocol.writeEnum
import org.jetbrains.jsonProtocol.writeInt
import org.jetbrains.jsonProtocol.writeString
import org.jetbrains.wip.protocol.WipRequest

@Suppress("unused")
  fun GetEventListeners(objectId: CharSequence,
                      depth: Int? = null,
                      pierce: Boolean? = null): WipRequest<GetEventListenersResult> {
  // objectId is required, while depth and pierce are nullable and go to writeInt and writeBoolean
  // unchanged, so any null handling happens in those writers.
  val m = WipRequest<GetEventListenersResult>("DOMDebugger.getEventListeners")
  writeString(m, "objectId", objectId)
  writeInt(m, "depth", depth)
  writeBoolean(m, "pierce", pierce)
  return m
}

@Suppress("unused")
  fun RemoveDOMBreakpoint(nodeId: Int,
                      type: DOMBreakpointType): WipRequest<Unit> {
  val m = WipRequest<Unit>("DOMDebugger.removeDOMBreakpoint")
  writeInt(m, "nodeId", nodeId)
  // The DOMBreakpointType value is written through writeEnum rather than as a plain string.
  writeEnum(m, "type", type)
  return m
}

@Suppress("unused")
  fun RemoveEventListenerBreakpoint(eventName: CharSequence,
                      targetName: CharSequence? = null): WipRequest<Unit> {
  val m = WipRequest<Unit>("DOMDebugger.removeEventListenerBreakpoint")
  writeString(m, "eventName", eventName)
  // The optional targetName goes through the four-argument writeString overload with null as its
  // last argument, while required strings such as eventName use the three-argument form.
  writeString(m, "targetName", targetName, null)
  return m
}

@Suppress("unused")
  fun RemoveInstrumentationBreakpoint(eventName: CharSequence): WipRequest<Unit> {
  val m = WipRequest<Unit>("DOMDebugger.removeInstrumentationBreakpoint")
  writeString(m, "eventName", eventName)
  return m
}

@Suppress("unused")
  fun RemoveXHRBreakpoint(url: CharSequence): WipRequest<Unit> {
  val m = WipRequest<Unit>("DOMDebugger.removeXHRBreakpoint")
  writeString(m, "url", url)
  return m
}

@Suppress("unused")
  fun SetDOMBreakpoint(nodeId: Int,
                      type: DOMBreakpointType): WipRequest<Unit> {
  // Takes the same nodeId and type pair as RemoveDOMBreakpoint, under the same keys.
  val m = WipRequest<Unit>("DOMDebugger.setDOMBreakpoint")
  writeInt(m, "nodeId", nodeId)
  writeEnum(m, "type", type)
  return m
}

@Suppress("unused")
  fun SetEventListenerBreakpoint(eventName: CharSequence,
                      targetName: CharSequence? = null): WipRequest<Unit> {
  val m = WipRequest<Unit>("DOMDebugger.setEventListenerBreakpoint")
  writeString(m, "eventName", eventName)
  writeString(m, "targetName", targetName, null)
  return m
}

@Suppress("unused")
  fun SetInstrumentationBreakpoint(eventName: CharSequence): WipRequest<Unit> {
  val m = WipRequest<Unit>("DOMDebugger.setInstrumentationBreakpoint")
  writeString(m, "eventName", eventName)
  return m
}

@Suppress("unused")
  fun SetXHRBreakpoint(url: CharSequence): WipRequest<Unit> {
  // Uses the same url key as RemoveXHRBreakpoint.
  val m = WipRequest<Unit>("DOMDebugger.setXHRBreakpoint")
  writeString(m, "url", url)
  return m
}
