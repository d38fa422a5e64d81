// Stands in for the host IDE's API: a Node.js interpreter on another machine or in a container, known by the remote interpreter
// manager under its id (its remote URL).
package com.intellij.javascript.nodejs.interpreter.remote;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.util.text.SemVer;

public class NodeJsRemoteInterpreter implements NodeJsInterpreter {
  private final String myRemoteUrl;

  public NodeJsRemoteInterpreter(String remoteUrl) {
    myRemoteUrl = remoteUrl;
  }

  public static NodeJsRemoteInterpreter tryCast(NodeJsInterpreter interpreter) {
    return interpreter instanceof NodeJsRemoteInterpreter remote ? remote : null;
  }

  public String getRemoteUrl() {
    return myRemoteUrl;
  }

  @Override
  public String getPresentableName() {
    return myRemoteUrl;
  }

  /** The version the manager keeps for the interpreter; the remote machine is not asked. */
  @Override
  public SemVer getVersionSync() {
    NodeBaseRemoteInterpreterManager manager = NodeBaseRemoteInterpreterManager.getInstanceBase();
    return manager == null ? null : manager.getNodeVersionCached(this);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof NodeJsRemoteInterpreter remote && myRemoteUrl.equals(remote.myRemoteUrl);
  }

  @Override
  public int hashCode() {
    return myRemoteUrl.hashCode();
  }

  @Override
  public String toString() {
    return myRemoteUrl;
  }
}
