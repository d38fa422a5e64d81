package org.jetbrains.wip

import com.intellij.javascript.debugger.CssManager
import com.jetbrains.debugger.wip.ChromeDebugProcess
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.wip.protocol.css.StyleSheetAddedEventData
import org.jetbrains.wip.protocol.css.StyleSheetRemovedEventData

/**
 * The ids of the style sheets the debugged page has added; a navigation makes them stale.
 */
class WipCssManager(debugProcess: ChromeDebugProcess) : CssManager {
  private val styleSheetIds = ConcurrentHashMap.newKeySet<String>()

  init {
    debugProcess.connection.executeOnStart { vm ->
      vm.commandProcessor.eventMap.add(StyleSheetAddedEventData.TYPE) { styleSheetIds.add(it.header().styleSheetId()) }
      vm.commandProcessor.eventMap.add(StyleSheetRemovedEventData.TYPE) { styleSheetIds.remove(it.styleSheetId()) }
    }
  }

  override fun clear() {
    styleSheetIds.clear()
  }
}
