/*
 * Abstracts how one kind of breakpoint target becomes a set-breakpoint request, and how the
 * breakpoint id and resolved locations are read back from the response type.
 */
package org.jetbrains.wip

import org.jetbrains.jsonProtocol.Request
import org.jetbrains.wip.protocol.debugger.LocationValue
import org.jetbrains.wip.protocol.debugger.SetBreakpointByUrlResult

internal abstract class RequestHandler<T, DATA> {
  abstract fun createRequestParams(parameter: T, lineNumber: Int, columnNumber: Int?, condition: String?): Request<DATA>

  abstract fun getBreakpointId(data: DATA): String

  abstract fun getActualLocations(data: DATA): List<LocationValue>

  /**
   * Handles string targets answered with SetBreakpointByUrlResult, so subclasses only have to
   * build the request.
   */
  abstract class ForUrlOrRegExp : RequestHandler<String, SetBreakpointByUrlResult>() {
    override fun getBreakpointId(data: SetBreakpointByUrlResult) = data.breakpointId()

    override fun getActualLocations(data: SetBreakpointByUrlResult) = data.locations()
  }
}
