/*
 * Wraps a V8 function handle so the debugger can read where its parameter list opens and which
 * scopes it closes over. Scopes are rebuilt from the handle on each read.
 */
package org.jetbrains.v8.value

import com.intellij.util.ThreeState
import com.intellij.util.containers.isNullOrEmpty
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.Scope
import org.jetbrains.debugger.values.FunctionValue
import org.jetbrains.debugger.values.ValueType
import org.jetbrains.v8.protocol.ValueHandle

internal class V8Function(valueHandle: ValueHandle, valueManager: V8ValueManager) : V8Object(ValueType.FUNCTION, valueHandle, valueManager), FunctionValue {
  private val functionValueHandle = valueHandle.asObject().asFunction()
  override val openParenLine = functionValueHandle.line()
  override val openParenColumn = functionValueHandle.column()

  override fun resolve(): Promise<FunctionValue> = Promises.resolvedPromise(this)

  val scriptId: Int
    get() = functionValueHandle.scriptId()

  override val scopes: Array<Scope?>?
    get() {
      val rawScopes = functionValueHandle.scopes()
      // An empty list yields null rather than an empty array, which agrees with hasScopes
      // reporting NO.
      if (rawScopes.isEmpty()) {
        return null
      }
      else {
        // Each raw descriptor becomes a V8Scope hosted by this function and sharing the value
        // manager of its children.
        return Array(rawScopes.size) { index -> V8Scope(this, rawScopes[index], childrenManager.valueManager as V8ValueManager) }
      }
    }

  override fun hasScopes() = if (functionValueHandle.scopes().isNullOrEmpty()) ThreeState.NO else ThreeState.YES
}
