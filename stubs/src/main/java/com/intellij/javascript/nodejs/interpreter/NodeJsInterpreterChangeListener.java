// Stands in for the host IDE's API: told when the interpreter chosen in a run configuration editor changes.
package com.intellij.javascript.nodejs.interpreter;

public interface NodeJsInterpreterChangeListener {
  void interpreterChanged(NodeJsInterpreter newInterpreter);
}
