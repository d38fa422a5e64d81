package com.jetbrains.debugger.wip.extension

import com.google.gson.Gson
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.protocol.WipRequest

/**
 * The browser extension's side of a tab: its inspector commands are sent as "Domain.command" messages whose params
 * hold the arguments in order.
 */
class RemoteDebugger(val tabId: Int, private val commandProcessor: WipCommandProcessor) {
  fun sendInspectorCommand(domain: String, command: String, args: Array<Any?>) {
    val request = WipRequest<Unit>("$domain.$command")
    // CharSequence arguments become String first, so Gson writes them as JSON strings.
    request.params.add("args", Gson().toJsonTree(args.map { if (it is CharSequence) it.toString() else it }))
    commandProcessor.send(request)
  }
}
