// Stands in for the host IDE's API: the kind of a node of a tree.
package com.intellij.psi.tree;

public class IElementType {
  private final String myDebugName;

  public IElementType(String debugName) {
    myDebugName = debugName;
  }

  @Override
  public String toString() {
    return myDebugName;
  }
}
