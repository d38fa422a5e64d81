/*
 * Looks up a message by key and, when given arguments, fills its placeholders through
 * MessageFormat.
 */
package com.intellij.firefoxConnector;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the Firefox connector, read from messages/FirefoxConnectorBundle.properties.
 */
public final class FirefoxConnectorBundle {
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages.FirefoxConnectorBundle");

  private FirefoxConnectorBundle() {
  }

  public static String message(String key, Object... params) {
    String pattern = BUNDLE.getString(key);
    // With no arguments the pattern comes back untouched, so a doubled quote such as it''s stays
    // doubled.
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }
}
