/*
 * Looks up a live edit message by key, formatting it only when arguments are given.
 */
package com.jetbrains.liveEdit

import java.text.MessageFormat
import java.util.ResourceBundle

/**
 * Messages of live edit, read from messages/LiveEditBundle.properties.
 */
object LiveEditBundle {
  /**
   * Loaded on the first message, so a missing bundle fails there rather than when the object is
   * created.
   */
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.LiveEditBundle") }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String {
    val pattern = bundle.getString(key)
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
