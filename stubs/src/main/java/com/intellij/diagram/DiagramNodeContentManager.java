// Stands in for the host IDE's API: sorts the items of diagram nodes into categories that a user may hide.
package com.intellij.diagram;

public interface DiagramNodeContentManager {
}
