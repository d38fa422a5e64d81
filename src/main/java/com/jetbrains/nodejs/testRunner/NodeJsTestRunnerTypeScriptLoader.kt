package com.jetbrains.nodejs.testRunner

import com.intellij.execution.configurations.ParametersList

/** What loads TypeScript tests: ts-node, tsx, or the options the user gives in the node options. */
enum class NodeJsTestRunnerTypeScriptLoader(private val displayName: String) {
  TS_NODE("ts-node"),
  TSX("tsx"),
  MANUAL_SETUP_IN_NODE_OPTION("Set up in Node options");

  override fun toString(): String = displayName

  companion object {
    /**
     * An empty or unknown saved name falls back to manual setup, which leaves loading to the node
     * options.
     */
    val DEFAULT: NodeJsTestRunnerTypeScriptLoader = MANUAL_SETUP_IN_NODE_OPTION

    /**
     * An option counts when it equals one of these flags or starts with "flag=". For example, "-r
     * ts-node/register" and "--import=tsx" both count, but "--imports" does not.
     */
    private val LOADER_OPTIONS = listOf("--require", "-r", "--import", "--loader", "--experimental-loader")

    /** The loader of that name; the default for an empty or unknown one. */
    fun valueOfOrDefault(name: String): NodeJsTestRunnerTypeScriptLoader = entries.find { it.name == name } ?: DEFAULT

    /** The node options load a module before the tests (--require, -r, --import, --loader or --experimental-loader). */
    fun hasLoaderInNodeOptions(nodeOptions: String): Boolean =
      ParametersList.parse(nodeOptions).any { option -> LOADER_OPTIONS.any { option == it || option.startsWith("$it=") } }
  }
}
