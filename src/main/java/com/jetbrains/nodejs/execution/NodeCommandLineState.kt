/*
 * Builds the Node.js command-line flags that start an interpreter paused for a debugger, choosing
 * the flags by the interpreter's version. The version lookup resolves at once for a missing,
 * Electron or remote interpreter; otherwise it is fetched asynchronously and handed back on the
 * dispatch thread. getDebugOptionsByInterpreter chains that lookup into getInspectOptions, which
 * formats the port through createDebugPortString. DEBUG_PORT_ARG parses the port back out of such
 * flags.
 */
package com.jetbrains.nodejs.execution

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.util.text.SemVer
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

internal fun getDebugOptionsByInterpreter(debugPort: Int, interpreter: NodeJsInterpreter?): Promise<List<String>> {
    return getInterpreterVersion(interpreter).then {
        when {
            // Versions 6 and below get the legacy flags; a null version falls through to the
            // inspector flags.
            it != null && it.major <= 6 -> listOf("--debug-brk=$debugPort", "--expose_debug_as=v8debug")
            else -> getInspectOptions(it, debugPort, interpreter)
        }
    }
}

fun createDebugPortString(debugPort: Int, interpreter: NodeJsInterpreter?): String {
    return when (interpreter) {
        is NodeJsRemoteInterpreter -> "0.0.0.0:$debugPort"
        else -> debugPort.toString()
    }
}

internal fun getInspectOptions(version: SemVer?, debugPort: Int, interpreter: NodeJsInterpreter?): List<String> {
    val debugPortStr = createDebugPortString(debugPort, interpreter)
    return when {
        // Versions below 7.6.0 get --inspect plus --debug-brk instead of --inspect-brk; remote
        // interpreters, reported as 7.0.0, land here.
        version != null && !version.isGreaterOrEqualThan(7, 6, 0) -> listOf("--inspect=$debugPortStr", "--debug-brk")
        else -> listOf("--inspect-brk=$debugPortStr")
    }
}

val DEBUG_PORT_ARG = Regex(
        listOf("--inspect=", "--inspect-brk=", "--debug=", "--debug-brk=")
                .joinToString("|", prefix = "(?:", postfix = ")") + """(?:\S+:)?(\d+)""")

internal fun getInterpreterVersion(interpreter: NodeJsInterpreter?): Promise<SemVer?> =
        when {
            // A missing interpreter and an Electron one are both treated as Node 8, so they get
            // --inspect-brk.
            interpreter == null -> Promises.resolvedPromise(NODE_8_VERSION)
            interpreter is NodeJsLocalInterpreter && interpreter.isElectron -> Promises.resolvedPromise(NODE_8_VERSION)
            interpreter is NodeJsRemoteInterpreter -> Promises.resolvedPromise(SemVer("7.0.0", 7, 0, 0))
            else -> interpreter.provideCachedVersionOrFetch()
                    .runOnUi()
        }

// Re-delivers the result or error of this promise on the dispatch thread.
private fun Promise<SemVer?>.runOnUi() = run {
    val uiPromise = AsyncPromise<SemVer?>()
    onSuccess {
        val app = ApplicationManager.getApplication()
        // On the dispatch thread the result is set directly; from any other thread it is queued
        // through invokeLater.
        if (app.isDispatchThread) {
            uiPromise.setResult(it)
        } else {
            app.invokeLater({ uiPromise.setResult(it) }, ModalityState.defaultModalityState())
        }
    }
    onError {
        val app = ApplicationManager.getApplication()
        if (app.isDispatchThread) {
            uiPromise.setError(it)
        } else {
            app.invokeLater({ uiPromise.setError(it) }, ModalityState.defaultModalityState())
        }
    }
    uiPromise
}

private val NODE_8_VERSION = SemVer("8.0.0", 8, 0, 0)
