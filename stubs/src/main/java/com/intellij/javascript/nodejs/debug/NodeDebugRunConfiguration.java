// Stands in for the host IDE's API: a Node.js run configuration that can be debugged.
package com.intellij.javascript.nodejs.debug;

public interface NodeDebugRunConfiguration {
  /** The debug port that the node options name; -1 when none. */
  int getConfiguredDebugPort();
}
