// Stands in for the host IDE's API: marks a run configuration that the plain Run action does not offer.
package com.intellij.execution.runners;

public interface RunConfigurationWithSuppressedDefaultRunAction {
}
