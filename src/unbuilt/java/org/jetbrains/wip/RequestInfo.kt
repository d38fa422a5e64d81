/*
 * Describes one observed network request. The failure and status fields start as false, null and
 * 0, and only this module sets them.
 */
package org.jetbrains.wip

import org.jetbrains.wip.protocol.network.InitiatorValue
import org.jetbrains.wip.protocol.network.RequestValue

class RequestInfo(val frameId: String?, val value: RequestValue, val initiator: InitiatorValue?, val loaderId: String) {
  var isFailed: Boolean = false
    internal set

  var failDescription: String? = null
    internal set

  var statusCode: Int = 0
    internal set

  var statusText: String? = null
    internal set
}
