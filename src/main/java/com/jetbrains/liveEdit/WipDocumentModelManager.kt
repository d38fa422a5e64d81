package com.jetbrains.liveEdit

import com.intellij.openapi.editor.RangeMarker
import gnu.trove.TIntObjectHashMap
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import org.jetbrains.concurrency.Promise
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.dom.GetDocument
import org.jetbrains.wip.protocol.dom.GetDocumentResult

/**
 * The DOM of a VM's page as its Elements view shows it: the id of the document node, and where each node stands in
 * the view's text.
 */
class WipDocumentModelManager private constructor(vm: WipVm) {
  /**
   * Weak because this manager is the value in a WeakHashMap keyed by the VM; a strong reference
   * would keep its own key reachable.
   */
  private val vmRef = WeakReference(vm)

  /**
   * -1 means no document id is known yet.
   */
  @Volatile
  var documentId: Int = -1

  val nodeIdToRangeMarker: TIntObjectHashMap<RangeMarker?> = TIntObjectHashMap()

  @Volatile
  private var loading: Promise<GetDocumentResult>? = null

  /** Asks the page for its whole DOM; null while an answer is still awaited or once the VM is gone. */
  fun loadDocument(): Promise<GetDocumentResult>? {
    synchronized(this) {
      // Only a pending request blocks a new one; a finished or failed one is replaced.
      if (loading?.state == Promise.State.PENDING) {
        return null
      }
      // a depth of -1 asks for every node, not just the first levels
      val vm = vmRef.get() ?: return null
      val promise = vm.commandProcessor.send(GetDocument(-1))
      loading = promise
      return promise
    }
  }

  companion object {
    /**
     * One manager per VM, shared by every view of that VM; the map is guarded by its own lock.
     */
    private val managers = WeakHashMap<WipVm, WipDocumentModelManager>()

    @JvmStatic
    fun getForVm(vm: WipVm): WipDocumentModelManager = synchronized(managers) { managers.getOrPut(vm) { WipDocumentModelManager(vm) } }
  }
}
