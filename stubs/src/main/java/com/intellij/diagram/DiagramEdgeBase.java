// Stands in for the host IDE's API: an edge of a diagram from one node to another.
package com.intellij.diagram;

public class DiagramEdgeBase<T> implements DiagramEdge<T> {
  private final DiagramNode<T> mySource;
  private final DiagramNode<T> myTarget;
  private final DiagramRelationshipInfo myRelationship;

  public DiagramEdgeBase(DiagramNode<T> source, DiagramNode<T> target, DiagramRelationshipInfo relationship) {
    mySource = source;
    myTarget = target;
    myRelationship = relationship;
  }

  @Override
  public DiagramNode<T> getSource() {
    return mySource;
  }

  @Override
  public DiagramNode<T> getTarget() {
    return myTarget;
  }

  @Override
  public DiagramRelationshipInfo getRelationship() {
    return myRelationship;
  }
}
