/*
 * Gson-read shapes of Runtime results and events. They are read through eventType or a
 * WipRequest's result class, and unsent fields keep their initial values.
 */
package org.jetbrains.wip.protocol.runtime

import org.jetbrains.jsonProtocol.OutMessage
import org.jetbrains.wip.protocol.eventType

// Results of the Runtime commands; nobody reads their fields.
class EvaluateResult
class AwaitPromiseResult
class CallFunctionOnResult
class CompileScriptResult
class GetPropertiesResult
class GlobalLexicalScopeNamesResult
class QueryObjectsResult
class RunScriptResult
class GetHeapUsageResult
class GetIsolateIdResult

class CallArgument : OutMessage()

/**
 * A value of the page: its description, or its value when it is a primitive.
 */
class RemoteObjectValue {
  private val type: String = ""
  private val value: Any? = null
  private val description: String? = null

  fun type(): String = type

  /**
   * Prefers the description, then the primitive value, then the type. For example, {type:
   * "string", value: "hi"} gives "hi", and {type: "undefined"} gives "undefined".
   */
  fun text(): String = description ?: value?.toString() ?: type
}

class ConsoleAPICalledEventData {
  private val type: String = ""
  private val args: List<RemoteObjectValue> = emptyList()

  fun type(): String = type

  fun args(): List<RemoteObjectValue> = args

  companion object {
    val TYPE_2 = eventType("Runtime.consoleAPICalled", ConsoleAPICalledEventData::class.java)
  }
}

class ExceptionDetailsValue {
  private val text: String = ""
  private val exception: RemoteObjectValue? = null

  /**
   * The thrown value's text wins over the details' own text. SetScriptSourceResult hands this text
   * to ScriptLiveChangeResult.
   */
  fun text(): String = exception?.text() ?: text
}

class ExceptionThrownEventData {
  private val exceptionDetails: ExceptionDetailsValue? = null

  /**
   * Throws when the event had no details.
   */
  fun exceptionDetails(): ExceptionDetailsValue = exceptionDetails!!

  companion object {
    val TYPE_2 = eventType("Runtime.exceptionThrown", ExceptionThrownEventData::class.java)
  }
}
