// Stands in for the host IDE's API: a node of a file's tree, with its text and place.
package com.intellij.lang;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

public interface ASTNode {
  IElementType getElementType();

  String getText();

  CharSequence getChars();

  int getTextLength();

  int getStartOffset();

  ASTNode getTreeParent();

  ASTNode findChildByType(IElementType type);

  PsiElement getPsi();
}
