// Stands in for the host IDE's API: white space in a tree.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.PsiWhiteSpace;

public class PsiWhiteSpaceImpl extends LeafPsiElement implements PsiWhiteSpace {
  public PsiWhiteSpaceImpl(String text) {
    // Null type here, unlike the real WHITE_SPACE type.
    super(text);
  }
}
