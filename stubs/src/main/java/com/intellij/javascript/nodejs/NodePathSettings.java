// Stands in for the host IDE's API: the node interpreter path part of the Node.js settings.
package com.intellij.javascript.nodejs;

public interface NodePathSettings {
  String getInterpreterPath();
}
