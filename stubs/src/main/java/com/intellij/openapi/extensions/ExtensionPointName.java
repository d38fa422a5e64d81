// Stands in for the host IDE's API: the extensions registered under one point of the descriptor.
package com.intellij.openapi.extensions;

import host.PluginDescriptor;

import java.util.List;

public final class ExtensionPointName<T> {
  private final String myName;

  public ExtensionPointName(String name) {
    myName = name;
  }

  public static <T> ExtensionPointName<T> create(String name) {
    return new ExtensionPointName<>(name);
  }

  public String getName() {
    return myName;
  }

  public List<T> getExtensionList() {
    return PluginDescriptor.getInstance().getExtensions(myName);
  }

  public T[] getExtensions() {
    return PluginDescriptor.getInstance().getExtensionArray(myName);
  }

  public <V extends T> V findExtension(Class<V> instanceOf) {
    for (T extension : getExtensionList()) {
      if (instanceOf.isInstance(extension)) {
        return instanceOf.cast(extension);
      }
    }
    return null;
  }
}
