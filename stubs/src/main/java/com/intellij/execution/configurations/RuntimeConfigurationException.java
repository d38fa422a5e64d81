// Stands in for the host IDE's API: a run configuration whose settings are not valid.
package com.intellij.execution.configurations;

public class RuntimeConfigurationException extends com.intellij.openapi.options.ConfigurationException {
  public RuntimeConfigurationException(String message) {
    super(message);
  }
}
