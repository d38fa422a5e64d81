package org.jetbrains.wip

import com.intellij.javascript.debugger.CssManager
import com.jetbrains.debugger.wip.ChromeDebugProcess

/**
 * The style sheets of the debugged page as the debugger knows them. It keeps none: nothing asks it for them (live edit
 * follows the page's style sheets itself), so a navigation leaves nothing here to clear.
 */
class WipCssManager(@Suppress("UNUSED_PARAMETER") debugProcess: ChromeDebugProcess) : CssManager {
  /**
   * The manager holds no style sheets, so there is nothing to reset.
   */
  override fun clear() {
  }
}
