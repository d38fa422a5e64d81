/*
 * Formats the plugin's messages from one resource bundle, loaded on first use. For an unknown key,
 * message throws and messageOrNull returns null.
 */
package com.jetbrains.nodejs

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle

/**
 * Messages of the Node.js plugin, read from messages/NodeJSBundle.properties.
 */
object NodeJSBundle {
  private const val BUNDLE = "messages.NodeJSBundle"

  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(BUNDLE) }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String =
    messageOrNull(key, *params) ?: throw MissingResourceException("No message for $key", BUNDLE, key)

  @JvmStatic
  fun messageOrNull(key: String, vararg params: Any?): String? {
    if (!bundle.containsKey(key)) {
      return null
    }
    val pattern = bundle.getString(key)
    // Without parameters, the pattern comes back as is, so its quotes and braces are not parsed as
    // MessageFormat syntax.
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
