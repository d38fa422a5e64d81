// Stands in for the host IDE's API: a leaf of a tree: a token with its text.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.tree.IElementType;

public class LeafElement extends TreeElement {
  private String myText;

  public LeafElement(IElementType type, String text) {
    super(type);
    myText = text;
  }

  @Override
  public String getText() {
    return myText;
  }

  /** Replaces the token's text, as an edit of the file does. */
  public void setText(String text) {
    myText = text;
  }
}
