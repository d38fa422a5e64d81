package com.jetbrains.liveEdit

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.css.CssDeclaration
import com.intellij.xdebugger.XDebugProcess
import org.jetbrains.concurrency.Promise

/**
 * Carries the changes of a project's files to the pages and VMs its debug sessions run: DOM, style sheets and
 * scripts, page reloads and element highlighting.
 */
abstract class ApplicationInspector {
  /**
   * What a selector points at: the element it matches, or the document of the page (its title).
   */
  enum class SelectorSubject {
    ELEMENT, DOCUMENT
  }

  abstract fun reloadPagesContainingElement(project: Project, selector: CharSequence)

  abstract fun reloadPagesContainingCss(project: Project, file: VirtualFile)

  abstract fun reloadPagesContainingScript(project: Project, file: VirtualFile)

  abstract fun reloadPages(project: Project)

  abstract fun highlightElement(project: Project, file: VirtualFile, selector: CharSequence, selectorSubject: SelectorSubject)

  abstract fun hideHighlight(project: Project)

  /**
   * debugProcessStopped tells the implementation whether the process has already stopped.
   */
  abstract fun getUpdatePolicy(debugProcess: XDebugProcess, debugProcessStopped: Boolean): UpdatePolicy

  abstract fun clearUpdateState(debugProcess: XDebugProcess)

  abstract fun setProperty(project: Project, selector: CharSequence, selectorSubject: SelectorSubject, name: CharSequence, value: CharSequence?, isStyle: Boolean)

  abstract fun setOuterHtml(project: Project, selector: CharSequence, selectorSubject: SelectorSubject, outerHtml: CharSequence)

  abstract fun setCssProperty(project: Project, file: VirtualFile, cssDeclaration: CssDeclaration, value: CharSequence?)

  /**
   * Takes a whole collection of files at once, with a synchronizer for the single-file-based
   * updates.
   */
  abstract fun scheduleUpdateCss(project: Project, files: Collection<VirtualFile>, synchronizer: InSingleFileBasedSynchronizer)

  abstract fun scheduleUpdateScrips(project: Project, files: Collection<VirtualFile>, synchronizer: InSingleFileBasedSynchronizer)

  /**
   * The promise carries no typed result; callers can only wait for completion or failure.
   */
  abstract fun updateApplication(debugProcess: JavaScriptDebugProcess<*>): Promise<*>

  companion object {
    // JvmStatic lets Java callers write ApplicationInspector.getInstance() without going through
    // Companion.
    @JvmStatic
    fun getInstance(): ApplicationInspector = ApplicationManager.getApplication().getService(ApplicationInspector::class.java)
  }
}
