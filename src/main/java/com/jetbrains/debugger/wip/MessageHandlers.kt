/*
 * Turns the console events a WIP VM reports into lines of the debugger console, each flagged as an
 * error or not. OnStartMessageHandler binds such a handler to an event type in the VM's event map,
 * so every later event of that type is printed. Besides these, the file holds a factory for the
 * value marker provider and a helper that asks a page to reload.
 */
package com.jetbrains.debugger.wip

import com.intellij.javascript.debugger.ConsolePrinter
import com.intellij.javascript.debugger.V8ValueMarkerProvider
import org.jetbrains.jsonProtocol.EventType
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.ProtocolResponseReader
import org.jetbrains.wip.protocol.console.MessageAddedEventData
import org.jetbrains.wip.protocol.log.EntryAddedEventData
import org.jetbrains.wip.protocol.page.Reload
import org.jetbrains.wip.protocol.runtime.ConsoleAPICalledEventData
import org.jetbrains.wip.protocol.runtime.ExceptionThrownEventData

/**
 * Prints what a VM reports on one of its events into the debugger console.
 */
internal abstract class ConsoleMessageHandler<T>(protected val vm: WipVm) : (T, ConsolePrinter) -> Unit

internal class ConsoleApiHandler(vm: WipVm) : ConsoleMessageHandler<ConsoleAPICalledEventData>(vm) {
  override fun invoke(event: ConsoleAPICalledEventData, printer: ConsolePrinter) {
    // The texts of all arguments are joined with single spaces: arguments whose texts are a and 1
    // print as "a 1". Only the types error and assert are flagged as errors.
    printer.print(event.args().joinToString(" ") { it.text() }, event.type() == "error" || event.type() == "assert")
  }
}

internal class EntryAddedHandler(vm: WipVm) : ConsoleMessageHandler<EntryAddedEventData>(vm) {
  override fun invoke(event: EntryAddedEventData, printer: ConsolePrinter) {
    // Only the level error is flagged; any other level prints as a normal line.
    printer.print(event.entry().text(), event.entry().level() == "error")
  }
}

internal class ExceptionThrownHandler(vm: WipVm) : ConsoleMessageHandler<ExceptionThrownEventData>(vm) {
  override fun invoke(event: ExceptionThrownEventData, printer: ConsolePrinter) {
    // A thrown exception is always printed as an error.
    printer.print(event.exceptionDetails().text(), true)
  }
}

internal class MessageAddedHandler(vm: WipVm) : ConsoleMessageHandler<MessageAddedEventData>(vm) {
  override fun invoke(event: MessageAddedEventData, printer: ConsolePrinter) {
    printer.print(event.message().text(), event.message().level() == "error")
  }
}

/**
 * Adds a console message handler for an event of the started VM; the messages go to the debug process's console.
 */
internal class OnStartMessageHandler(private val debugProcess: ChromeDebugProcess, private val vm: WipVm) {
  operator fun <T> invoke(type: EventType<T, ProtocolResponseReader>, handler: (T, ConsolePrinter) -> Unit) {
    // The printer is read from the debug process each time an event arrives, not once when the
    // handler is added.
    vm.commandProcessor.eventMap.add(type) { handler(it, debugProcess.consolePrinter) }
  }
}

internal fun createValueMarkerProvider(@Suppress("UNUSED_PARAMETER") debugProcess: ChromeDebugProcess): V8ValueMarkerProvider = V8ValueMarkerProvider()

fun reloadPage(commandProcessor: WipCommandProcessor) {
  // Sends the Reload command through the given command processor.
  commandProcessor.send(Reload())
}
