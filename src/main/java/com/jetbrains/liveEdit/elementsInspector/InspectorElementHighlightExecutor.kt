/*
 * Maps a tag in the inspector text back to a DOM node id through the view's range markers, and
 * sends the page overlay commands that show or hide the highlight for that node.
 */
package com.jetbrains.liveEdit.elementsInspector

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlTag
import com.jetbrains.liveEdit.highlighting.ElementHighlightExecutor
import java.lang.ref.WeakReference
import org.jetbrains.wip.protocol.overlay.HideHighlight
import org.jetbrains.wip.protocol.overlay.HighlightNode

internal class InspectorElementHighlightExecutor(private val view: ElementsView) : ElementHighlightExecutor() {
  /**
   * The match uses only the end offset: the tag's start plus its text length must equal a marker's
   * end. For example, a tag at 40 with length 25 matches a marker ending at 65. The scan stops at
   * the first match, and a tag with no match sends nothing. The weak reference avoids keeping the
   * PSI tag alive.
   */
  override fun doHighlight(editor: Editor, project: Project, tag: XmlTag) {
    lastHighlightedTagRef = WeakReference(tag)

    val element = tag.node
    val endOffset = element.startOffset + tag.textLength
    view.nodeIdToRangeMarker.forEachEntry { nodeId, rangeMarker ->
      if (rangeMarker?.endOffset == endOffset) {
        view.commandProcessor!!.send(HighlightNode(HIGHLIGHT_CONFIG, nodeId))
        return@forEachEntry false
      }
      true
    }
  }

  /**
   * Hides the page overlay whatever ifElement is.
   */
  override fun doHideHighlight(project: Project, ifElement: XmlTag?) {
    view.commandProcessor!!.send(HideHighlight())
  }
}
