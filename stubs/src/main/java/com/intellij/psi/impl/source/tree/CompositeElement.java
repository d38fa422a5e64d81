// Stands in for the host IDE's API: an inner node of a tree, of a kind; its text is its children's.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.PsiElementBase;
import com.intellij.psi.tree.IElementType;

public class CompositeElement extends PsiElementBase {
  private final IElementType myElementType;

  public CompositeElement(IElementType elementType, PsiElement... children) {
    super(children);
    myElementType = elementType;
  }

  @Override
  public IElementType getElementType() {
    return myElementType;
  }
}
