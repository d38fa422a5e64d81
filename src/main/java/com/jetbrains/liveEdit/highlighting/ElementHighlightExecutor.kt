package com.jetbrains.liveEdit.highlighting

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlTag
import com.jetbrains.liveEdit.ApplicationInspector
import com.jetbrains.liveEdit.CssSelectorCreator
import java.lang.ref.WeakReference

/**
 * Highlights in the pages the element of the tag at an editor's caret, and hides the highlighting when the caret
 * leaves the tags.
 */
open class ElementHighlightExecutor {
  /**
   * Weak, so the executor does not keep a tag alive. A tag that has been collected counts as none
   * highlighted.
   */
  protected var lastHighlightedTagRef: WeakReference<XmlTag>? = null

  /** Highlights the tag of [element], or, without one, the tag at the editor's caret. */
  fun highlight(editor: Editor, project: Project, element: PsiElement?) {
    val at = element ?: PsiDocumentManager.getInstance(project).getPsiFile(editor.document)?.findElementAt(editor.caretModel.offset)
    // With false, an element that is itself a tag counts as that tag.
    val tag = PsiTreeUtil.getParentOfType(at, XmlTag::class.java, false)
    val lastTag = lastHighlightedTagRef?.get()
    if (tag == null) {
      if (lastTag != null) {
        lastHighlightedTagRef = null
        doHideHighlight(project, lastTag)
      }
    }
    else if (tag != lastTag) {
      doHighlight(editor, project, tag)
    }
  }

  open fun doHighlight(editor: Editor, project: Project, tag: XmlTag) {
    // Recorded before the file check. A tag with no virtual file still counts as highlighted, so
    // it is not tried again until the caret reaches another tag.
    lastHighlightedTagRef = WeakReference(tag)
    val file = tag.containingFile.virtualFile ?: return
    val selectorCreator = CssSelectorCreator().create(tag)
    ApplicationInspector.getInstance().highlightElement(project, file, selectorCreator.selector, selectorCreator.selectorSubject())
  }

  /** Hides the highlighting of [ifElement], the tag highlighted last. */
  open fun doHideHighlight(project: Project, ifElement: XmlTag?) {
    ApplicationInspector.getInstance().hideHighlight(project)
  }
}
