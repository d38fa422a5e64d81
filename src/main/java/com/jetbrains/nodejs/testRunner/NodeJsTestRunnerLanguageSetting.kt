package com.jetbrains.nodejs.testRunner

/** The language of a configuration's tests; TypeScript tests run with a loader. */
enum class NodeJsTestRunnerLanguageSetting(private val displayName: String) {
  JAVA_SCRIPT("JavaScript"),
  TYPE_SCRIPT("TypeScript");

  /**
   * This is only the text the combo box shows. The saved value is name(), so renaming a constant,
   * not this text, breaks saved configurations.
   */
  override fun toString(): String = displayName

  companion object {
    val DEFAULT: NodeJsTestRunnerLanguageSetting = JAVA_SCRIPT

    /** The setting of that name; the default for an empty or unknown one. */
    fun valueOfOrDefault(name: String): NodeJsTestRunnerLanguageSetting = entries.find { it.name == name } ?: DEFAULT
  }
}
