/*
 * Builds request objects for the protocol's Runtime methods, with one factory function per method.
 * Each function creates a WipRequest whose type argument is the expected result type and whose
 * constructor string is the "Runtime."-prefixed method name. It then uses also to write every
 * parameter under its protocol key and returns that same request. The functions share no state, so
 * each call yields a fresh request for the caller to send. Parameters with a default of null are
 * optional for callers, and the rest must always be given.
 */
package org.jetbrains.wip.protocol.runtime

import org.jetbrains.jsonProtocol.writeBoolean
import org.jetbrains.jsonProtocol.writeDouble
import org.jetbrains.jsonProtocol.writeInt
import org.jetbrains.jsonProtocol.writeString
import org.jetbrains.wip.protocol.WipRequest

/**
 * Only expression is required and every other argument defaults to null. A call such as
 * Evaluate("1 + 2") supplies just the expression, yet all ten remaining writes below still run,
 * with null values.
 */
fun Evaluate(
  expression: CharSequence,
  objectGroup: CharSequence? = null,
  includeCommandLineAPI: Boolean? = null,
  silent: Boolean? = null,
  contextId: Int? = null,
  returnByValue: Boolean? = null,
  generatePreview: Boolean? = null,
  userGesture: Boolean? = null,
  awaitPromise: Boolean? = null,
  throwOnSideEffect: Boolean? = null,
  timeout: Double? = null,
): WipRequest<EvaluateResult> {
  return WipRequest<EvaluateResult>("Runtime.evaluate")
    .also {
      it.writeString("expression", expression)
      // Nullable strings, and the nullable timeout further down, go through the three-argument
      // writer overload with a trailing null, whereas the required expression above uses the
      // two-argument form.
      it.writeString("objectGroup", objectGroup, null)
      it.writeBoolean("includeCommandLineAPI", includeCommandLineAPI)
      it.writeBoolean("silent", silent)
      it.writeInt("contextId", contextId)
      it.writeBoolean("returnByValue", returnByValue)
      it.writeBoolean("generatePreview", generatePreview)
      it.writeBoolean("userGesture", userGesture)
      it.writeBoolean("awaitPromise", awaitPromise)
      it.writeBoolean("throwOnSideEffect", throwOnSideEffect)
      it.writeDouble("timeout", timeout, null)
    }
}

fun AwaitPromise(
  promiseObjectId: CharSequence,
  returnByValue: Boolean? = null,
  generatePreview: Boolean? = null,
): WipRequest<AwaitPromiseResult> {
  return WipRequest<AwaitPromiseResult>("Runtime.awaitPromise")
    .also {
      it.writeString("promiseObjectId", promiseObjectId)
      it.writeBoolean("returnByValue", returnByValue)
      it.writeBoolean("generatePreview", generatePreview)
    }
}

/**
 * Here objectId is optional, unlike in GetProperties and ReleaseObject, where it is a required
 * parameter.
 */
fun CallFunctionOn(
  functionDeclaration: CharSequence,
  objectId: CharSequence? = null,
  arguments: List<CallArgument?>? = null,
  silent: Boolean? = null,
  returnByValue: Boolean? = null,
  generatePreview: Boolean? = null,
  userGesture: Boolean? = null,
  awaitPromise: Boolean? = null,
  executionContextId: Int? = null,
  objectGroup: CharSequence? = null,
): WipRequest<CallFunctionOnResult> {
  return WipRequest<CallFunctionOnResult>("Runtime.callFunctionOn")
    .also {
      it.writeString("functionDeclaration", functionDeclaration)
      it.writeString("objectId", objectId, null)
      // The declared type allows both a null list and null elements inside it, and writeList
      // receives the list exactly as the caller passed it.
      it.writeList("arguments", arguments)
      it.writeBoolean("silent", silent)
      it.writeBoolean("returnByValue", returnByValue)
      it.writeBoolean("generatePreview", generatePreview)
      it.writeBoolean("userGesture", userGesture)
      it.writeBoolean("awaitPromise", awaitPromise)
      it.writeInt("executionContextId", executionContextId)
      it.writeString("objectGroup", objectGroup, null)
    }
}

/**
 * Every parameter except executionContextId is required, including persistScript. It is a plain
 * Boolean here, not one of the nullable flags the other factories take.
 */
fun CompileScript(
  expression: CharSequence,
  sourceURL: CharSequence,
  persistScript: Boolean,
  executionContextId: Int? = null,
): WipRequest<CompileScriptResult> {
  return WipRequest<CompileScriptResult>("Runtime.compileScript")
    .also {
      it.writeString("expression", expression)
      it.writeString("sourceURL", sourceURL)
      it.writeBoolean("persistScript", persistScript)
      it.writeInt("executionContextId", executionContextId)
    }
}

fun GetProperties(
  objectId: CharSequence,
  ownProperties: Boolean? = null,
  accessorPropertiesOnly: Boolean? = null,
  generatePreview: Boolean? = null,
): WipRequest<GetPropertiesResult> {
  return WipRequest<GetPropertiesResult>("Runtime.getProperties")
    .also {
      it.writeString("objectId", objectId)
      it.writeBoolean("ownProperties", ownProperties)
      it.writeBoolean("accessorPropertiesOnly", accessorPropertiesOnly)
      it.writeBoolean("generatePreview", generatePreview)
    }
}

/**
 * Because its only parameter defaults to null, GlobalLexicalScopeNames() can be called with no
 * arguments at all.
 */
fun GlobalLexicalScopeNames(
  executionContextId: Int? = null,
): WipRequest<GlobalLexicalScopeNamesResult> {
  return WipRequest<GlobalLexicalScopeNamesResult>("Runtime.globalLexicalScopeNames")
    .also {
      it.writeInt("executionContextId", executionContextId)
    }
}

fun QueryObjects(
  prototypeObjectId: CharSequence,
  objectGroup: CharSequence? = null,
): WipRequest<QueryObjectsResult> {
  return WipRequest<QueryObjectsResult>("Runtime.queryObjects")
    .also {
      it.writeString("prototypeObjectId", prototypeObjectId)
      it.writeString("objectGroup", objectGroup, null)
    }
}

fun ReleaseObject(
  objectId: CharSequence,
): WipRequest<Unit> {
  // The request is typed with Unit, so no structured result type is attached to it; the same holds
  // for every other Unit-typed factory in this file.
  return WipRequest<Unit>("Runtime.releaseObject")
    .also {
      it.writeString("objectId", objectId)
    }
}

/**
 * The objectGroup written here is a required argument, whereas Evaluate, CallFunctionOn,
 * QueryObjects and RunScript accept an objectGroup only as an optional one.
 */
fun ReleaseObjectGroup(
  objectGroup: CharSequence,
): WipRequest<Unit> {
  return WipRequest<Unit>("Runtime.releaseObjectGroup")
    .also {
      it.writeString("objectGroup", objectGroup)
    }
}

fun RunScript(
  scriptId: CharSequence,
  executionContextId: Int? = null,
  objectGroup: CharSequence? = null,
  silent: Boolean? = null,
  includeCommandLineAPI: Boolean? = null,
  returnByValue: Boolean? = null,
  generatePreview: Boolean? = null,
  awaitPromise: Boolean? = null,
): WipRequest<RunScriptResult> {
  return WipRequest<RunScriptResult>("Runtime.runScript")
    .also {
      // Only scriptId is required, and the flags are written in this function's own parameter
      // order, which differs from the order Evaluate uses for the same keys.
      it.writeString("scriptId", scriptId)
      it.writeInt("executionContextId", executionContextId)
      it.writeString("objectGroup", objectGroup, null)
      it.writeBoolean("silent", silent)
      it.writeBoolean("includeCommandLineAPI", includeCommandLineAPI)
      it.writeBoolean("returnByValue", returnByValue)
      it.writeBoolean("generatePreview", generatePreview)
      it.writeBoolean("awaitPromise", awaitPromise)
    }
}

/**
 * The enabled parameter is a non-null Boolean, so callers must pass true or false explicitly.
 */
fun SetCustomObjectFormatterEnabled(
  enabled: Boolean,
): WipRequest<Unit> {
  return WipRequest<Unit>("Runtime.setCustomObjectFormatterEnabled")
    .also {
      it.writeBoolean("enabled", enabled)
    }
}

/**
 * This factory and the parameterless ones after it return the new request directly, with no also
 * block and no fields written.
 */
fun Enable(): WipRequest<Unit> {
  return WipRequest<Unit>("Runtime.enable")
}

fun Disable(): WipRequest<Unit> {
  return WipRequest<Unit>("Runtime.disable")
}

fun DiscardConsoleEntries(): WipRequest<Unit> {
  return WipRequest<Unit>("Runtime.discardConsoleEntries")
}

fun GetHeapUsage(): WipRequest<GetHeapUsageResult> {
  return WipRequest<GetHeapUsageResult>("Runtime.getHeapUsage")
}

fun RunIfWaitingForDebugger(): WipRequest<Unit> {
  return WipRequest<Unit>("Runtime.runIfWaitingForDebugger")
}

fun GetIsolateId(): WipRequest<GetIsolateIdResult> {
  return WipRequest<GetIsolateIdResult>("Runtime.getIsolateId")
}

fun TerminateExecution(): WipRequest<Unit> {
  return WipRequest<Unit>("Runtime.terminateExecution")
}
