package com.jetbrains.nodejs.execution

import com.intellij.javascript.debugger.CommandLineDebugConfigurator
import com.intellij.openapi.diagnostic.Logger

/**
 * The logger is tagged with NodeCommandLineState's class, so its messages appear under that
 * category although it is declared at file level.
 */
private val LOG = Logger.getInstance(NodeCommandLineState::class.java)

// Matches a Node.js debug option and captures its port, e.g. "--inspect=127.0.0.1:9229"
val DEBUG_PORT_ARG = Regex("(?:${listOf("--inspect=", "--inspect-brk=", "--debug=", "--debug-brk=").joinToString("|")})(?:\\S+:)?(\\d+)")

// Relies entirely on the default debug configuration behaviour
private val NODE_CLI_RUN_CONFIGURATOR: CommandLineDebugConfigurator =
    object : CommandLineDebugConfigurator {
    }
