// Stands in for the host IDE's API: the kind of an edge, with its label.
package com.intellij.diagram;

public class DiagramRelationshipInfo {
  public static final DiagramRelationshipInfo DEPENDENCY = new DiagramRelationshipInfo("dependency");

  private final String myLabel;

  public DiagramRelationshipInfo(String label) {
    myLabel = label;
  }

  public String getLabel() {
    return myLabel;
  }
}
