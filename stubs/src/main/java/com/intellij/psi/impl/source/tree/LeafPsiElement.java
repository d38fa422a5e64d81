// Stands in for the host IDE's API: a token of a syntax tree (a name, a keyword, a punctuation mark, white space), holding its text.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.impl.PsiElementBase;
import com.intellij.psi.tree.IElementType;

public class LeafPsiElement extends PsiElementBase {
  private final IElementType myElementType;
  private String myText;

  public LeafPsiElement(String text) {
    // The type is null here; real leaves always have one.
    this(null, text);
  }

  public LeafPsiElement(IElementType elementType, String text) {
    myElementType = elementType;
    myText = text;
  }

  @Override
  public IElementType getElementType() {
    return myElementType;
  }

  @Override
  public String getText() {
    return myText;
  }

  /** Changes the token's text, as an edit of the document does. */
  public void setText(String text) {
    myText = text;
    changed();
  }
}
