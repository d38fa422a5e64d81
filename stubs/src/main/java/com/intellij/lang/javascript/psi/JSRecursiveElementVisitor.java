// Stands in for the host IDE's API: visits a JavaScript syntax tree and all the elements under it.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

public class JSRecursiveElementVisitor extends JSElementVisitor {
  @Override
  public void visitElement(PsiElement element) {
    element.acceptChildren(this);
  }
}
