// Stands in for the host IDE's API: the connection of a debugger to a VM; tells its listeners when the VM starts and what it reports.
package org.jetbrains.debugger.connection

import com.intellij.openapi.Disposable
import com.intellij.util.io.socketConnection.ConnectionState
import com.intellij.util.io.socketConnection.ConnectionStatus
import java.util.concurrent.CopyOnWriteArrayList
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.Vm

open class VmConnection<T : Vm> : Disposable {
  @Volatile
  var vm: T? = null
    private set

  @Volatile
  var state: ConnectionState = ConnectionState(ConnectionStatus.NOT_CONNECTED)
    private set

  private val stateListeners = CopyOnWriteArrayList<(ConnectionState) -> Unit>()
  private val startListeners = CopyOnWriteArrayList<(T) -> Unit>()
  private val debugListeners = CopyOnWriteArrayList<DebugEventListener>()

  /** Hands each event on to the listeners added with [addDebugListener]. */
  val debugEventListener: DebugEventListener = object : DebugEventListener {
    override fun navigated(newUrl: String) {
      debugListeners.forEach { it.navigated(newUrl) }
    }
  }

  fun stateChanged(listener: (ConnectionState) -> Unit) {
    stateListeners.add(listener)
  }

  fun executeOnStart(runnable: (T) -> Unit) {
    val vm = vm
    if (vm == null) startListeners.add(runnable) else runnable(vm)
  }

  fun addDebugListener(listener: DebugEventListener) {
    debugListeners.add(listener)
  }

  /** The VM has been reached: it is kept, the start listeners run, and the connection is connected. */
  fun connectionSucceeded(vm: T) {
    this.vm = vm
    startListeners.forEach { it(vm) }
    startListeners.clear()
    setState(ConnectionStatus.CONNECTED)
  }

  private fun setState(status: ConnectionStatus) {
    val newState = ConnectionState(status)
    state = newState
    stateListeners.forEach { it(newState) }
  }

  override fun dispose() {
    if (state.status == ConnectionStatus.CONNECTED) {
      setState(ConnectionStatus.DISCONNECTED)
    }
  }
}
