// Stands in for the host IDE's API: the versions of node interpreters on this machine, asked from `node --version`.
package com.intellij.javascript.nodejs;

import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.util.text.SemVer;

public final class NodeLocalVersionsManager {
  private static final NodeLocalVersionsManager INSTANCE = new NodeLocalVersionsManager();

  public static NodeLocalVersionsManager getInstance() {
    return INSTANCE;
  }

  /** The interpreter's version, or null when it gives none. */
  public SemVer tryGetVersion(String interpreterPath) {
    return new NodeJsLocalInterpreter(interpreterPath).getVersionSync();
  }
}
