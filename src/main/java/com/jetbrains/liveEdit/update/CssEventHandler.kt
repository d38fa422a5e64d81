package com.jetbrains.liveEdit.update

import com.intellij.openapi.project.Project
import com.intellij.util.Urls
import com.jetbrains.liveEdit.ApplicationInspectorImpl
import org.jetbrains.wip.WipVm
import org.jetbrains.wip.protocol.css.CSSStyleSheetHeaderValue
import org.jetbrains.wip.protocol.css.StyleSheetAddedEventData
import org.jetbrains.wip.protocol.css.StyleSheetChangedEventData
import org.jetbrains.wip.protocol.css.StyleSheetRemovedEventData
import org.jetbrains.wip.protocol.page.FrameDetachedEventData
import org.jetbrains.wip.protocol.page.FrameNavigatedEventData

/**
 * Keeps the style sheets the inspector knows of a page in step with what the page reports.
 */
class CssEventHandler(private val inspector: ApplicationInspectorImpl, private val project: Project) {
  /**
   * The cache map is read under its lock, but the returned list is used after the lock is
   * released.
   */
  private fun styleSheets(vm: WipVm): MutableList<RemoteCssStyleSheet>? = synchronized(inspector.vmToStylesheetsCache) {
    inspector.vmToStylesheetsCache[vm]?.styleSheets
  }

  fun handle(vm: WipVm, event: Any) {
    // Events for a VM whose style sheets were never loaded are ignored.
    val styleSheets = styleSheets(vm) ?: return
    // Only a navigation of the main frame, the one with no parent, clears the list. A child
    // frame's navigation leaves it unchanged. Changed style sheets are filtered into a copy before
    // onChanged runs.
    when (event) {
      is StyleSheetAddedEventData -> added(vm, event.header(), styleSheets)
      is StyleSheetRemovedEventData -> styleSheets.removeIf { it.descriptor.styleSheetId() == event.styleSheetId() }
      is StyleSheetChangedEventData -> styleSheets.filter { it.descriptor.styleSheetId() == event.styleSheetId() }.forEach { it.onChanged() }
      is FrameDetachedEventData -> styleSheets.removeIf { it.descriptor.frameId() == event.frameId() }
      // the style sheets of the page that was left go; those of the new page are added as it loads
      is FrameNavigatedEventData -> if (event.frame().parentId() == null) styleSheets.clear()
    }
  }

  private fun added(vm: WipVm, header: CSSStyleSheetHeaderValue, styleSheets: MutableList<RemoteCssStyleSheet>) {
    // inline style sheets of a page have no address of their own and no file to match
    if (header.sourceURL().isNotEmpty()) {
      styleSheets.add(RemoteCssStyleSheet(header, Urls.parse(header.sourceURL()), vm.commandProcessor, project))
    }
  }
}
