package com.jetbrains.liveEdit.update

import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.xdebugger.XDebugProcess
import com.jetbrains.liveEdit.UpdatePolicy

/**
 * How a debug session's application takes changes: its policy, the delay of automatic updates in milliseconds, and
 * how it restarts.
 */
abstract class UpdateConfiguration(val policy: UpdatePolicy, val autoDelay: Int) {
  /**
   * ApplicationUpdater's restart clears the update state before calling this.
   */
  abstract fun restart(debugProcess: XDebugProcess)
}

/**
 * Gives the update configuration of the debug processes it knows.
 */
abstract class UpdateConfigurationProvider {
  /**
   * Null for a debug process this provider does not know. The first provider to return non-null
   * decides.
   */
  abstract fun getConfiguration(debugProcess: XDebugProcess): UpdateConfiguration?

  /** Whether the run profile's sessions take updates. */
  abstract fun isSupported(runProfile: RunProfile): Boolean

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<UpdateConfigurationProvider> = ExtensionPointName.create("com.jetbrains.liveEdit.updateConfigurationProvider")
  }
}
