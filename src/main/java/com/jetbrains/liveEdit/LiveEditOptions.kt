package com.jetbrains.liveEdit

import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.liveEdit.highlighting.ElementHighlighter

/**
 * The live edit settings: whether a Chrome page is updated as files change (else on the update action), whether the
 * IDE's browser extension updates the page's DOM, element highlighting, and restarting when a hot swap fails.
 */
class LiveEditOptions {
  /**
   * Off by default, so activeWipVmIterator yields nothing until it is turned on.
   */
  var isChromeUpdateOnChanges: Boolean = false

  var isChromeUpdateApp: Boolean = false

  var isElementHighlighting: Boolean = false

  /**
   * The only option that is on by default.
   */
  var restartIfHotSwapFailed: Boolean = true

  /** With [applyNow] the highlighter takes the new value at once, else at the next project opening. */
  fun setElementHighlighting(value: Boolean, applyNow: Boolean) {
    isElementHighlighting = value
    if (applyNow) {
      // Without applyNow only the stored value changes.
      ElementHighlighter.getInstance().setEnabled(value)
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(): LiveEditOptions = ApplicationManager.getApplication().getService(LiveEditOptions::class.java)
  }
}
