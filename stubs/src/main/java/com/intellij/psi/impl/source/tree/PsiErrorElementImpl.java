// Stands in for the host IDE's API: where the parser found a syntax error, with the text it could not take.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.tree.IElementType;

public class PsiErrorElementImpl extends CompositeElement implements PsiErrorElement {
  private static final IElementType ERROR_ELEMENT = new IElementType("ERROR_ELEMENT");

  public PsiErrorElementImpl(TreeElement... children) {
    super(ERROR_ELEMENT, children);
  }
}
