package com.jetbrains.liveEdit.elementsInspector

import com.intellij.openapi.project.Project
import com.intellij.util.Alarm
import org.jetbrains.wip.protocol.dom.ChildNodeInsertedEventData
import org.jetbrains.wip.protocol.dom.GetDocument
import org.jetbrains.wip.protocol.dom.SetChildNodesEventData

/**
 * Brings the Elements view up to date with the changes of the page's DOM: a burst of changes is followed, once it is
 * over, by the whole DOM shown anew.
 */
internal class UpdateQueue(private val view: ElementsView, private val project: Project) {
  private val alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, view)
  private val reload = Runnable {
    // The reload can run after the project has closed; nothing is sent then.
    if (!project.isDisposed) {
      view.commandProcessor?.send(GetDocument(-1))?.onSuccess(ElementsViewLoadDocument(view))
    }
  }

  /** A node's attributes, text or children changed. */
  fun add(event: Any) {
    scheduleReload()
  }

  fun childNodeInserted(event: ChildNodeInsertedEventData) {
    scheduleReload()
  }

  fun inlineStyleInvalidated(nodeIds: List<Int>) {
    scheduleReload()
  }

  /** The children of a node the view asked for came. */
  fun childNodesSet(event: SetChildNodesEventData) {
    scheduleReload()
  }

  fun clear() {
    alarm.cancelAllRequests()
  }

  private fun scheduleReload() {
    // Cancelling the pending reload before adding it again pushes it back. A burst of events then
    // gives one reload, DELAY ms after the last event.
    alarm.cancelRequest(reload)
    alarm.addRequest(reload, DELAY)
  }

  private companion object {
    const val DELAY = 200
  }
}
