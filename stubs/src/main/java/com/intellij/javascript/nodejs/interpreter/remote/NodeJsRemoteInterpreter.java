// Stands in for the host IDE's API: a Node.js interpreter on another machine or in a container.
package com.intellij.javascript.nodejs.interpreter.remote;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;

public interface NodeJsRemoteInterpreter extends NodeJsInterpreter {
}
