// Stands in for the host IDE's API: settings that a run configuration can start with, but that the user is warned about.
package com.intellij.execution.configurations;

public class RuntimeConfigurationWarning extends RuntimeConfigurationException {
  public RuntimeConfigurationWarning(String message) {
    super(message);
  }
}
