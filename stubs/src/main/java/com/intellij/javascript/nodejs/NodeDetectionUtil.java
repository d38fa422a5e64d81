// Stands in for the host IDE's API: finds the node interpreter on PATH.
package com.intellij.javascript.nodejs;

import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.openapi.util.SystemInfo;

import java.io.File;

public final class NodeDetectionUtil {
  private NodeDetectionUtil() {
  }

  public static File findInterpreterInPath() {
    return PathEnvironmentVariableUtil.findInPath(SystemInfo.isWindows ? "node.exe" : "node");
  }
}
