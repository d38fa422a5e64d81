// Stands in for the host IDE's API: tells how two elements of a diagram relate.
package com.intellij.diagram;

public interface DiagramRelationshipManager<T> {
  DiagramRelationshipInfo getDependencyInfo(T from, T to);
}
