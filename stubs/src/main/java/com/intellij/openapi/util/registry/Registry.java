// Stands in for the host IDE's API: the registry of advanced settings; every key keeps its default here.
package com.intellij.openapi.util.registry;

public final class Registry {
  private Registry() {
  }

  public static RegistryValue get(String key) {
    return new RegistryValue(key);
  }

  public static boolean is(String key, boolean defaultValue) {
    return defaultValue;
  }
}
