// Stands in for the host IDE's API: where an action goes in a group, relative to another action.
package com.intellij.openapi.actionSystem;

public class Constraints {
  public final Anchor myAnchor;
  public final String myRelativeToActionId;

  public Constraints(Anchor anchor, String relativeToActionId) {
    myAnchor = anchor;
    myRelativeToActionId = relativeToActionId;
  }
}
