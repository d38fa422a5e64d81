// Stands in for the host IDE's API: the side of the main window where a tool window stands.
package com.intellij.openapi.wm;

public enum ToolWindowAnchor {
  /**
   * Only BOTTOM here; the platform also has TOP, LEFT and RIGHT.
   */
  BOTTOM
}
