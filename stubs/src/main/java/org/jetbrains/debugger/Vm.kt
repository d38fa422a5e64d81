// Stands in for the host IDE's API: a virtual machine a debugger is attached to, and the scripts it runs.
package org.jetbrains.debugger

import com.intellij.util.Url

interface Vm {
  val scriptManager: ScriptManager
}

interface Script {
  val url: Url
}

interface ScriptManager {
  /** Hands each script to the processor until it returns false. */
  fun forEachScript(scriptProcessor: (Script) -> Boolean)
}

interface DebugEventListener {
  fun navigated(newUrl: String) {
  }
}

interface Location {
  val url: Url
  val line: Int
}
