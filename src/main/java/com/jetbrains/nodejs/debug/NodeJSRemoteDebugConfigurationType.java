/*
 * Defines the Node.js Remote Debug run configuration type with one factory, which creates
 * NodeJSRemoteDebugConfiguration instances. getInstance finds the registered type through
 * ConfigurationTypeUtil, and getDefaultConfigurationFactory gives other code, such as
 * NodeSlaveTracker, the factory for building new configurations.
 */
package com.jetbrains.nodejs.debug;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;

import icons.NodeJSIcons;

import org.jetbrains.annotations.NotNull;

public class NodeJSRemoteDebugConfigurationType extends ConfigurationTypeBase {

  public static final String NAME = "Node.js Remote Debug";

  private final ConfigurationFactory myDefaultConfigurationFactory;

  public NodeJSRemoteDebugConfigurationType() {
    // "NodeJSRemoteDebug" is the type id, and NAME is used as both the display name and the
    // description.
    super("NodeJSRemoteDebug", NAME, NAME, NodeJSIcons.Nodejs_remote_debug);

    myDefaultConfigurationFactory = new ConfigurationFactory(this) {
      @Override
      public RunConfiguration createTemplateConfiguration(Project project) {
        return new NodeJSRemoteDebugConfiguration(project, this);
      }
    };

    // Without this registration the type would offer no factory to create configurations from.
    addFactory(myDefaultConfigurationFactory);
  }

  @NotNull
  public static NodeJSRemoteDebugConfigurationType getInstance() {
    return ConfigurationTypeUtil.findConfigurationType(NodeJSRemoteDebugConfigurationType.class);
  }

  @NotNull
  public ConfigurationFactory getDefaultConfigurationFactory() {
    return myDefaultConfigurationFactory;
  }
}
