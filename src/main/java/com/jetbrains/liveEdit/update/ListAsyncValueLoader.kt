package com.jetbrains.liveEdit.update

import java.util.concurrent.CopyOnWriteArrayList
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.AsyncValueLoader
import org.jetbrains.concurrency.Promise
import org.jetbrains.wip.WipCommandProcessor
import org.jetbrains.wip.protocol.css.Enable

/**
 * The style sheets of a page: enabling the CSS domain makes the page report each one it has, before the answer to
 * the command; later ones come as they are added. The [CssEventHandler] keeps [styleSheets] up to date.
 */
class ListAsyncValueLoader(private val commandProcessor: WipCommandProcessor) : AsyncValueLoader<MutableList<RemoteCssStyleSheet>>() {
  /**
   * The event handler changes the list while callers may iterate it; copy-on-write lets them
   * iterate a snapshot.
   */
  val styleSheets: MutableList<RemoteCssStyleSheet> = CopyOnWriteArrayList()

  override fun load(promise: AsyncPromise<MutableList<RemoteCssStyleSheet>>): Promise<MutableList<RemoteCssStyleSheet>> {
    commandProcessor.send(Enable())
      .onSuccess { promise.setResult(styleSheets) }
      .onError { promise.setError(it) }
    return promise
  }
}
