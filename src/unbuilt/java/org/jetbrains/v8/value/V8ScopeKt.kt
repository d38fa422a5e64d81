/*
 * Builds a V8Scope from a protocol scope descriptor, turning its numeric type code into a
 * ScopeType by its position in CODE_TO_TYPE.
 */
package org.jetbrains.v8.value

import org.jetbrains.debugger.ScopeType
import org.jetbrains.v8.protocol.ScopeDescriptor
import org.jetbrains.v8.protocol.ScopeHost

private val CODE_TO_TYPE = arrayOf(ScopeType.GLOBAL, ScopeType.LOCAL, ScopeType.WITH, ScopeType.CLOSURE, ScopeType.CATCH, ScopeType.BLOCK, ScopeType.SCRIPT)

internal fun V8Scope(host: ScopeHost, scopeRef: ScopeDescriptor, valueManager: V8ValueManager): V8Scope {
  // Codes outside the table map to UNKNOWN, so 3 gives CLOSURE while 7 or -1 give UNKNOWN.
  val type = if (scopeRef.type < 0 || scopeRef.type > CODE_TO_TYPE.lastIndex) ScopeType.UNKNOWN else CODE_TO_TYPE[scopeRef.type]
  val index = scopeRef.index
  return V8Scope(host, type, index, valueManager)
}
