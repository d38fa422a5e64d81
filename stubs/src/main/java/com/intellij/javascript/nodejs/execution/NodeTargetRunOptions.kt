// Stands in for the host IDE's API: options of a Node.js run on its target.
package com.intellij.javascript.nodejs.execution

class NodeTargetRunOptions {
  companion object {
    /** Test runners get no pseudo-terminal here. */
    @JvmStatic
    fun shouldUsePtyForTestRunners(): Boolean = false
  }
}
