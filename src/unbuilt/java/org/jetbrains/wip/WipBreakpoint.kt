/*
 * Tracks a breakpoint's state on the remote VM: its VM-side id, the locations the VM resolved it
 * to, and a promise that completes when an id is first assigned. flush pushes local edits by
 * removing any old remote breakpoint and then setting it again if it is enabled.
 */
package org.jetbrains.wip

import com.intellij.util.containers.isNullOrEmpty
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.BreakpointBase
import org.jetbrains.debugger.BreakpointManager
import org.jetbrains.debugger.BreakpointTarget
import org.jetbrains.wip.protocol.debugger.LocationValue
import org.jetbrains.wip.protocol.debugger.RemoveBreakpoint

internal class WipBreakpoint(target: BreakpointTarget, line: Int, column: Int, condition: String?, enabled: Boolean) : BreakpointBase<LocationValue>(target, line, column, condition, enabled) {
  @Volatile
  var vmId: String? = null

  private val vmRegistered = AsyncPromise<Unit>()

  private fun setRemoteData(vmId: String?, actualLocations: List<LocationValue>?) {
    updateVmRegistered(vmId)
    setActualLocations(actualLocations)
  }

  fun addResolvedLocation(locationValue: LocationValue) {
    // Relies on the base class holding actualLocations as a mutable list at runtime; otherwise the
    // cast fails.
    @Suppress("UNCHECKED_CAST")
    (actualLocations as MutableList<LocationValue>).add(locationValue)
  }

  fun addResolvedLocations(locations: List<LocationValue>?) {
    if (!locations.isNullOrEmpty()) {
      @Suppress("UNCHECKED_CAST")
      (actualLocations as MutableList<LocationValue>).addAll(locations!!)
    }
  }

  fun clearActualLocations() {
    (actualLocations as MutableList<LocationValue>).clear()
  }

  @Synchronized
  internal fun updateVmRegistered(newVmId: String?) {
    // Only a change from no id to an id completes the promise; replacing one id with another
    // leaves it alone.
    val isFirstVm = vmId == null && newVmId != null
    vmId = newVmId

    if (isFirstVm) {
      vmRegistered.setResult(Unit)
    }
  }

  override fun vmRegistered(): Promise<Unit> {
    return vmRegistered
  }

  override fun flush(breakpointManager: BreakpointManager): Promise<*> {
    if (!dirty) {
      return Promises.nullPromise()
    }

    val commandProcessor = (breakpointManager as WipBreakpointManager).vm.commandProcessor
    // Reset before sending, so a flush made while these requests are pending returns at once
    // unless dirty is set again.
    dirty = false
    if (vmId == null) {
      return recreateBreakpointAsync(commandProcessor)
    }
    else {
      val vmId = this.vmId
      return commandProcessor.send(RemoveBreakpoint(vmId!!))
        .then {
          // Remote data is cleared before recreating, so a disabled breakpoint ends with no id and
          // no locations.
          setRemoteData(null, null)
          recreateBreakpointAsync(commandProcessor)
        }
    }
  }

  private fun recreateBreakpointAsync(commandProcessor: WipCommandProcessor): Promise<*> {
    return if (enabled) {
      sendSetBreakpointRequest(target, line, column, condition, commandProcessor)
        .then { setRemoteData(it.first, it.second) }
    }
    else {
      Promises.nullPromise()
    }
  }

  override fun isActualLineCorrect(): Boolean {
    // False when the VM resolved no locations.
    return actualLocations.any { it.lineNumber == line }
  }
}
