// Stands in for the host IDE's API: visits the elements of a JavaScript syntax tree.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElementVisitor;

public class JSElementVisitor extends PsiElementVisitor {
  public void visitJSCallExpression(JSCallExpression node) {
    visitElement(node);
  }
}
