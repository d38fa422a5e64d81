package com.jetbrains.liveEdit.highlighting

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.liveEdit.ApplicationInspector

/**
 * While enabled, the element at the caret of an editor of a page's file is highlighted in the page. After a change
 * of the page's DOM, highlighting stays hidden until the caret moves.
 */
class ElementHighlighter {
  /**
   * Read by isHighlightingNeed, which does not take the lock that setEnabled holds.
   */
  @Volatile
  private var ignoringUntilCaretMoves = false
  private var caretListenerDisposable: Disposable? = null
  private val executor = ElementHighlightExecutor()

  @Synchronized
  fun setEnabled(value: Boolean) {
    // Enabling twice or disabling twice does nothing. A listener exists exactly while
    // caretListenerDisposable is set.
    if (value == (caretListenerDisposable != null)) {
      return
    }
    if (value) {
      val disposable = Disposer.newDisposable()
      caretListenerDisposable = disposable
      // Registered under the application, so the listener also goes when the application is
      // disposed, even if never disabled.
      Disposer.register(ApplicationManager.getApplication(), disposable)
      EditorFactory.getInstance().eventMulticaster.addCaretListener(object : CaretListener {
        override fun caretPositionChanged(event: CaretEvent) {
          // Any caret move, in any editor, ends the hiding, before the checks below can return.
          caretMoved()
          val editor = event.editor
          val project = editor.project ?: return
          val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return
          // a file with an executor of its own highlights through the listener of its own editor
          if (LiveEditElementPreviewProvider.CUSTOM_HIGHLIGHT_EXECUTOR_KEY.get(file) == null && isHighlightingNeed()) {
            executor.highlight(editor, project, file.findElementAt(editor.caretModel.offset))
          }
        }
      }, disposable)
    }
    else {
      // Disposing removes the caret listener added with this disposable.
      Disposer.dispose(caretListenerDisposable!!)
      caretListenerDisposable = null
      hideHighlighting()
    }
  }

  fun hideHighlighting() {
    for (project in ProjectManager.getInstance().openProjects) {
      ApplicationInspector.getInstance().hideHighlight(project)
    }
  }

  fun hideAndIgnoreHighlightUntilElementChanged() {
    ignoringUntilCaretMoves = true
    hideHighlighting()
  }

  internal fun caretMoved() {
    ignoringUntilCaretMoves = false
  }

  companion object {
    private val INSTANCE = ElementHighlighter()

    @JvmStatic
    fun getInstance(): ElementHighlighter = INSTANCE

    /** False while the highlighting is hidden until the caret moves. */
    @JvmStatic
    fun isHighlightingNeed(): Boolean = !INSTANCE.ignoringUntilCaretMoves
  }
}
