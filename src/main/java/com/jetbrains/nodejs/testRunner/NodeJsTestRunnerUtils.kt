/*
 * Saves Node.js test runner settings into a JDOM element and restores them from one. writeXml
 * stores each setting under its own tag, and readXml reads the same tags into a Builder and builds
 * the settings. Environment variables and the run scope write and read themselves in the same
 * element.
 */
package com.jetbrains.nodejs.testRunner

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef
import com.intellij.javascript.testing.JsTestConfigurationUtil
import com.intellij.javascript.testing.runScope.JsTestRunScope
import com.intellij.openapi.util.io.FileUtil
import org.jdom.Element

object NodeJsTestRunnerUtils {
  /**
   * These tags are the stored keys, so renaming one stops readXml from finding values saved before
   * the change.
   */
  private const val TAG_NODE_INTERPRETER = "node-interpreter"
  private const val TAG_NODE_OPTIONS = "node-options"
  private const val TAG_WORKING_DIR = "working-dir"
  private const val TAG_LANGUAGE = "language"
  private const val TAG_TYPESCRIPT_LOADER = "typescript-loader"


  fun writeXml(element: Element, settings: NodeJsTestRunnerRunSettings) {
    JsTestConfigurationUtil.writeValue(element, TAG_NODE_INTERPRETER, settings.interpreterRef.referenceName)
    JsTestConfigurationUtil.writeValue(element, TAG_NODE_OPTIONS, settings.nodeOptions)
    // Path separators are stored as forward slashes.
    JsTestConfigurationUtil.writeValue(element, TAG_WORKING_DIR, FileUtil.toSystemIndependentName(settings.workingDir))
    // Enums are stored by name, and readXml maps them back through valueOfOrDefault.
    JsTestConfigurationUtil.writeValue(element, TAG_LANGUAGE, settings.language.name)
    JsTestConfigurationUtil.writeValue(element, TAG_TYPESCRIPT_LOADER, settings.typeScriptLoader.name)
    settings.envData.writeExternal(element)
    settings.scope.writeExternal(element)
  }

  fun readXml(element: Element): NodeJsTestRunnerRunSettings {
    val builder = NodeJsTestRunnerRunSettings.Builder()
    builder.interpreterRef = NodeJsInterpreterRef.create(JsTestConfigurationUtil.readValue(element, TAG_NODE_INTERPRETER))
    // A missing tag reads as null, so it becomes an empty string here.
    builder.nodeOptions = JsTestConfigurationUtil.readValue(element, TAG_NODE_OPTIONS) ?: ""
    builder.workingDir = JsTestConfigurationUtil.readValue(element, TAG_WORKING_DIR) ?: ""
    builder.language = NodeJsTestRunnerLanguageSetting.valueOfOrDefault(
      JsTestConfigurationUtil.readValue(element, TAG_LANGUAGE) ?: ""
    )
    builder.typeScriptLoader = NodeJsTestRunnerTypeScriptLoader.valueOfOrDefault(
      JsTestConfigurationUtil.readValue(element, TAG_TYPESCRIPT_LOADER) ?: ""
    )
    builder.envData = EnvironmentVariablesData.readExternal(element)
    builder.scope = JsTestRunScope.readExternal(element)
    return builder.build()
  }
}
