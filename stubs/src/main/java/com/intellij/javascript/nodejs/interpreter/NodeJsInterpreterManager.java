// Stands in for the host IDE's API: the project's node interpreter, here the one on PATH.
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.javascript.nodejs.NodeDetectionUtil;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.openapi.project.Project;

import java.io.File;

public class NodeJsInterpreterManager {
  public NodeJsInterpreterManager(Project project) {
  }

  public static NodeJsInterpreterManager getInstance(Project project) {
    return project.getService(NodeJsInterpreterManager.class);
  }

  public NodeJsLocalInterpreter getInterpreter() {
    File node = NodeDetectionUtil.findInterpreterInPath();
    return node == null ? null : new NodeJsLocalInterpreter(node.getAbsolutePath());
  }
}
