package com.jetbrains.liveEdit.highlighting

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener

/**
 * Highlights as the caret of an editor moves; a moved caret also ends a highlighting hidden until the user moves on.
 */
abstract class ElementHighlighterOnCaretChangeBase(protected val highlightExecutor: ElementHighlightExecutor) : CaretListener, Runnable {
  override fun caretPositionChanged(event: CaretEvent) {
    // The hiding ends before run(), so run sees isHighlightingNeed as true.
    ElementHighlighter.getInstance().caretMoved()
    run()
  }

  fun dispose(editor: Editor) {
    // Removes only this listener. The editor must be the one it was added to.
    editor.caretModel.removeCaretListener(this)
  }
}
