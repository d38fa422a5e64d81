// Stands in for the host IDE's API: a Node.js interpreter.
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.util.text.SemVer;

public interface NodeJsInterpreter {
  String getPresentableName();

  /** The version, asking the interpreter once if it is not known yet; null when it cannot tell. */
  SemVer getVersionSync();
}
