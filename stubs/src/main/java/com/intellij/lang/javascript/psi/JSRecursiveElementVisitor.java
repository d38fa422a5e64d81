// Stands in for the host IDE's API: a JavaScript visitor that goes on into the children of each element.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

public class JSRecursiveElementVisitor extends JSElementVisitor {
  @Override
  public void visitElement(PsiElement element) {
    element.acceptChildren(this);
  }
}
