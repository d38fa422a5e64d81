// Stands in for the host IDE's API: white space in a tree.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;

public class PsiWhiteSpaceImpl extends LeafElement implements PsiWhiteSpace {
  private static final IElementType WHITE_SPACE = new IElementType("WHITE_SPACE");

  public PsiWhiteSpaceImpl(String text) {
    super(WHITE_SPACE, text);
  }
}
