package com.jetbrains.liveEdit.elementsInspector

import com.intellij.openapi.util.Segment
import com.intellij.ui.AppUIUtil
import com.intellij.util.Consumer
import com.intellij.util.DocumentUtil
import gnu.trove.TIntObjectHashMap
import org.jetbrains.wip.protocol.dom.GetDocumentResult

/**
 * Shows a DOM the page sent in the Elements view: as the text of a new editor the first time, else as the new text of
 * the editor, with the places of its nodes.
 */
internal class ElementsViewLoadDocument(private val view: ElementsView) : Consumer<GetDocumentResult> {
  override fun consume(result: GetDocumentResult) {
    val root = result.root()
    val builder = StringBuilder()
    val nodeIdToOffset = TIntObjectHashMap<Segment>()
    // The text is built on the calling thread and only the editor work moves to the EDT. The root
    // node is not written itself, and null children give empty text.
    view.buildStringRepresentation(root.children.orEmpty(), builder, nodeIdToOffset, false)
    AppUIUtil.invokeOnEdt {
      // A project disposed before the EDT turn gets neither an editor nor new text.
      if (view.project.isDisposed) {
        return@invokeOnEdt
      }
      view.documentId = root.nodeId
      if (view.textEditor == null) {
        view.createEditor(builder, nodeIdToOffset)
      }
      else {
        // Old markers are dropped because every node's offsets are rebuilt; 0 is the insertion
        // offset because the whole text is replaced.
        view.nodeIdToRangeMarker.clear()
        DocumentUtil.writeInRunUndoTransparentAction { view.document.setText(builder) }
        view.createPointers(nodeIdToOffset, 0)
      }
    }
  }
}
