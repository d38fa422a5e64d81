package com.jetbrains.liveEdit.highlighting

import com.intellij.openapi.util.Key

/**
 * Files whose elements are highlighted by an executor of their own, which also listens to their editors' carets.
 */
object LiveEditElementPreviewProvider {
  /**
   * ElementHighlighter's global caret listener skips files that carry this key.
   */
  @JvmField
  val CUSTOM_HIGHLIGHT_EXECUTOR_KEY: Key<ElementHighlightExecutor> = Key.create("liveEdit.customHighlightExecutor")
}
