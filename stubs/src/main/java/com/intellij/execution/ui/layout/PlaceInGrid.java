// Stands in for the host IDE's API: where a content stands in a tab of a debugger window.
package com.intellij.execution.ui.layout;

public enum PlaceInGrid {
  left, center, right, bottom
}
