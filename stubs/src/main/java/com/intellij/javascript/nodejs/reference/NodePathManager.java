// Stands in for the host IDE's API: adds a folder in front of NODE_PATH.
package com.intellij.javascript.nodejs.reference;

import com.intellij.execution.configuration.EnvironmentVariablesData;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Returns the env data with NODE_PATH led by the path, keeping the configured or inherited value
 * after a path separator.
 */
public final class NodePathManager {
  private static final String NODE_PATH = "NODE_PATH";

  private NodePathManager() {
  }

  public static EnvironmentVariablesData prependPath(EnvironmentVariablesData envData, String path) {
    Map<String, String> envs = new LinkedHashMap<>(envData.getEnvs());
    String current = envs.containsKey(NODE_PATH) ? envs.get(NODE_PATH) : envData.isPassParentEnvs() ? System.getenv(NODE_PATH) : null;
    envs.put(NODE_PATH, current == null || current.isEmpty() ? path : path + File.pathSeparator + current);
    return envData.with(envs);
  }
}
