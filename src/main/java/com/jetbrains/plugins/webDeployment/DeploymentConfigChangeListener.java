package com.jetbrains.plugins.webDeployment;

/** Hears of changes to the deployment servers, to the deployment options and to the excluded paths. */
public interface DeploymentConfigChangeListener {
  /**
   * Every method does nothing by default, so a listener overrides only the changes it cares about.
   */
  default void deploymentConfigChanged() {
  }

  default void optionsChanged() {
  }

  default void excludedPathsChanged() {
  }
}
