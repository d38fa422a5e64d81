// Stands in for the host IDE's API: one key of the registry of advanced settings, at its default (off; a number its default
// below, else 0).
package com.intellij.openapi.util.registry;

import java.util.Map;

public final class RegistryValue {
  /** The defaults of the numbers the plug-in reads. */
  private static final Map<String, Integer> INTEGER_DEFAULTS = Map.of("js.debugger.async.call.stack.depth", 32);

  private final String myKey;

  RegistryValue(String key) {
    myKey = key;
  }

  public boolean asBoolean() {
    return false;
  }

  public int asInteger() {
    return Integer.getInteger(myKey, INTEGER_DEFAULTS.getOrDefault(myKey, 0));
  }
}
