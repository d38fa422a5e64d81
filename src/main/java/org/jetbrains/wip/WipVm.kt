package org.jetbrains.wip

import com.intellij.util.Url
import com.intellij.util.Urls
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.Vm
import org.jetbrains.wip.protocol.page.FrameNavigatedEventData

/**
 * A VM reached over the Chrome DevTools protocol: a page of a browser, or a Node.js process (see [NodeWipVm]).
 * Messages for the other end go through [sendMessage]; what comes back is handed to [commandProcessor].
 */
open class WipVm(val debugListener: DebugEventListener, sendMessage: (String) -> Unit) : Vm {
  /**
   * Declared first: properties are set up in order, and scriptManager and init add handlers to its
   * eventMap.
   */
  val commandProcessor: WipCommandProcessor = WipCommandProcessor(sendMessage)

  override val scriptManager: WipScriptManager = WipScriptManager(commandProcessor)

  /** The address of the page the main frame shows. */
  @Volatile
  var currentUrl: Url? = null
    /**
     * Changed only by frameNavigated events of the main frame.
     */
    private set

  init {
    // The handler is added before Page.enable is sent, so no navigation reported in reply is
    // missed.
    commandProcessor.eventMap.add(FrameNavigatedEventData.TYPE) { event ->
      val frame = event.frame()
      // Only the top frame has no parent; navigations of inner frames leave currentUrl as it is.
      if (frame.parentId() == null) {
        currentUrl = Urls.parse(frame.url())
        debugListener.navigated(frame.url())
      }
    }
    // Qualified to tell it from the Debugger domain's Enable of the same name.
    commandProcessor.send(org.jetbrains.wip.protocol.page.Enable())
  }
}

/**
 * A Node.js process debugged over the DevTools protocol; its scripts are files of the local file system.
 */
class NodeWipVm(debugListener: DebugEventListener, sendMessage: (String) -> Unit) : WipVm(debugListener, sendMessage)
