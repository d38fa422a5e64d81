// Stands in for the host IDE's API: finds the registered instance of a run configuration type.
package com.intellij.execution.configurations;

import com.intellij.openapi.extensions.ExtensionPointName;

public final class ConfigurationTypeUtil {
  private static final ExtensionPointName<ConfigurationType> EP_NAME = ExtensionPointName.create("com.intellij.configurationType");

  private ConfigurationTypeUtil() {
  }

  public static <T extends ConfigurationType> T findConfigurationType(Class<T> configurationTypeClass) {
    T type = EP_NAME.findExtension(configurationTypeClass);
    if (type == null) {
      throw new IllegalStateException("Configuration type is not registered: " + configurationTypeClass.getName());
    }
    return type;
  }

  public static ConfigurationType findConfigurationType(String id) {
    for (ConfigurationType type : EP_NAME.getExtensionList()) {
      if (type.getId().equals(id)) {
        return type;
      }
    }
    return null;
  }
}
