// Stands in for the host IDE's API: the ids of the platform's tool windows.
package com.intellij.openapi.wm;

public interface ToolWindowId {
  String DEBUG = "Debug";
}
