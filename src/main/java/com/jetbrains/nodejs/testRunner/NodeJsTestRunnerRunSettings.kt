/*
 * Holds an immutable snapshot of the settings for one Node.js test run, and it can only be created
 * from its nested mutable Builder. The constructor copies each Builder field once, and builder()
 * copies the fields back into a new Builder. A caller can therefore take existing settings, change
 * a few fields through the chained setters, and call build() to get a new instance. The original
 * settings stay unchanged.
 */
package com.jetbrains.nodejs.testRunner

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef
import com.intellij.javascript.testing.runScope.JsTestRunScope

class NodeJsTestRunnerRunSettings(builder: Builder) {
  val interpreterRef: NodeJsInterpreterRef = builder.interpreterRef
  val workingDir: String = builder.workingDir
  val nodeOptions: String = builder.nodeOptions
  val envData: EnvironmentVariablesData = builder.envData
  val scope: JsTestRunScope = builder.scope
  val language: NodeJsTestRunnerLanguageSetting = builder.language
  val typeScriptLoader: NodeJsTestRunnerTypeScriptLoader = builder.typeScriptLoader

  /**
   * Returns a new Builder preloaded with every current value, so setters called on it reassign
   * only that Builder's fields and never this instance.
   */
  fun builder(): Builder = Builder(interpreterRef, nodeOptions, workingDir, envData, scope, language, typeScriptLoader)

  override fun toString(): String {
    return "interpreter=" + interpreterRef + ", nodeOptions=" + nodeOptions + ", workingDir=" + workingDir +
           ", env=" + envData + ", scope=" + scope +
           ",language=" + language +
           ", typeScriptLoader=" + typeScriptLoader
  }

  class Builder(
    var interpreterRef: NodeJsInterpreterRef = NodeJsInterpreterRef.createProjectRef(),
    var nodeOptions: String = "",
    var workingDir: String = "",
    var envData: EnvironmentVariablesData = EnvironmentVariablesData.DEFAULT,
    var scope: JsTestRunScope = JsTestRunScope.Builder().build(),
    var language: NodeJsTestRunnerLanguageSetting = NodeJsTestRunnerLanguageSetting.DEFAULT,
    var typeScriptLoader: NodeJsTestRunnerTypeScriptLoader = NodeJsTestRunnerTypeScriptLoader.DEFAULT,
  ) {

    fun build(): NodeJsTestRunnerRunSettings = NodeJsTestRunnerRunSettings(this)

    fun workingDir(workingDir: String): Builder {
      this.workingDir = workingDir
      return this
    }

    /**
     * The modifier edits a builder derived from the current scope, so unchanged scope values carry
     * over; scope is reassigned only after the modifier returns without throwing.
     */
    fun scope(modifier: (Builder: JsTestRunScope.Builder) -> Unit): Builder {
      val builder = scope.builder()
      modifier(builder)
      scope = builder.build()
      return this
    }

    fun nodeOptions(nodeOptions: String): Builder {
      this.nodeOptions = nodeOptions
      return this
    }

    fun envData(environmentVariablesData: EnvironmentVariablesData): Builder {
      this.envData = environmentVariablesData
      return this
    }

    /**
     * Replaces any earlier envData completely with one built from the map; entries are not merged
     * with previously set variables.
     */
    fun envData(envs: Map<String, String>): Builder {
      this.envData = EnvironmentVariablesData.create(envs, true)
      return this
    }

    fun language(language: NodeJsTestRunnerLanguageSetting): Builder {
      this.language = language
      return this
    }

    fun typeScriptLoader(typeScriptLoader: NodeJsTestRunnerTypeScriptLoader): Builder {
      this.typeScriptLoader = typeScriptLoader
      return this
    }

    /**
     * Prints through a throwaway built instance, so a Builder and the settings it would produce
     * print identically.
     */
    override fun toString(): String = build().toString()

  }
}
