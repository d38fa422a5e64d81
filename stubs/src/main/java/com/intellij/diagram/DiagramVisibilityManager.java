// Stands in for the host IDE's API: the visibility levels of the items a diagram shows.
package com.intellij.diagram;

public interface DiagramVisibilityManager {
}
