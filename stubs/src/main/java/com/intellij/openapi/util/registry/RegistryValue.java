// Stands in for the host IDE's API: a registry setting at its default (off).
package com.intellij.openapi.util.registry;

public final class RegistryValue {
  public boolean asBoolean() {
    return false;
  }
}
