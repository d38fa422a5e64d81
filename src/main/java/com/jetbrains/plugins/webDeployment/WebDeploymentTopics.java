/*
 * Declares the message bus topic that carries deployment configuration changes to
 * DeploymentConfigChangeListener subscribers.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.util.messages.Topic;

public final class WebDeploymentTopics {
  public static final Topic<DeploymentConfigChangeListener> DEPLOYMENT_CONFIG =
    new Topic<>("deployment config changed", DeploymentConfigChangeListener.class);

  private WebDeploymentTopics() {
  }
}
