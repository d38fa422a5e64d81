// Stands in for the host IDE's API: a reference to an interpreter by path, or to the project's interpreter.
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.execution.ExecutionException;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.remote.NodeBaseRemoteInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.openapi.project.Project;

public final class NodeJsInterpreterRef {
  private static final String PROJECT_REF_NAME = "project";
  private final String myReferenceName;

  private NodeJsInterpreterRef(String referenceName) {
    myReferenceName = referenceName;
  }

  public static NodeJsInterpreterRef createProjectRef() {
    return new NodeJsInterpreterRef(PROJECT_REF_NAME);
  }

  public static NodeJsInterpreterRef create(String referenceName) {
    return new NodeJsInterpreterRef(referenceName == null || referenceName.isEmpty() ? PROJECT_REF_NAME : referenceName);
  }

  public String getReferenceName() {
    return myReferenceName;
  }

  public boolean isProjectRef() {
    return PROJECT_REF_NAME.equals(myReferenceName);
  }

  /** The project's interpreter is the one its interpreter manager gives; the id of a remote interpreter names it; a path names a node executable. */
  public NodeJsInterpreter resolve(Project project) {
    if (isProjectRef()) {
      return NodeJsInterpreterManager.getInstance(project).getInterpreter();
    }
    NodeBaseRemoteInterpreterManager remoteManager = NodeBaseRemoteInterpreterManager.getInstanceBase();
    NodeJsRemoteInterpreter remote = new NodeJsRemoteInterpreter(myReferenceName);
    if (remoteManager != null && remoteManager.getRemoteInterpreters().contains(remote)) {
      return remote;
    }
    NodeJsLocalInterpreter interpreter = new NodeJsLocalInterpreter(myReferenceName);
    return interpreter.isValid() ? interpreter : null;
  }

  public NodeJsInterpreter resolveNotNull(Project project) throws ExecutionException {
    NodeJsInterpreter interpreter = resolve(project);
    if (interpreter == null) {
      throw new ExecutionException(isProjectRef() ? "Node.js interpreter is not configured" : "Node.js interpreter not found: " + myReferenceName);
    }
    return interpreter;
  }
}
