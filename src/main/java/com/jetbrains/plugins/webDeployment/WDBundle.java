/*
 * Looks up a localized message by key and fills in any placeholders.
 */
package com.jetbrains.plugins.webDeployment;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** Messages of web deployment, read from messages/WDBundle.properties. */
public final class WDBundle {
  private static final String BUNDLE = "messages.WDBundle";

  private WDBundle() {
  }

  public static String message(String key, Object... params) {
    String pattern = ResourceBundle.getBundle(BUNDLE).getString(key);
    // With no arguments the raw pattern is returned, so MessageFormat quoting and braces are not
    // processed.
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }
}
