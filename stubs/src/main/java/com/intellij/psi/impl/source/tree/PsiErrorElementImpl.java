// Stands in for the host IDE's API: where the parser found a syntax error, with the text it could not take.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;

public class PsiErrorElementImpl extends CompositeElement implements PsiErrorElement {
  public PsiErrorElementImpl(PsiElement... children) {
    super(null, children);
  }
}
