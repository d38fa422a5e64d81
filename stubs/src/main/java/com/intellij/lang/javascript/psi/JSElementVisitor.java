// Stands in for the host IDE's API: a visitor of JavaScript elements; each kind falls back to the more general one.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElementVisitor;

public class JSElementVisitor extends PsiElementVisitor {
  public void visitJSElement(JSElement node) {
    visitElement(node);
  }

  public void visitJSFile(JSFile file) {
    visitFile(file);
  }

  public void visitJSExpression(JSExpression node) {
    visitJSElement(node);
  }

  public void visitJSCallExpression(JSCallExpression node) {
    visitJSExpression(node);
  }

  public void visitJSReferenceExpression(JSReferenceExpression node) {
    visitJSExpression(node);
  }

  public void visitJSLiteralExpression(JSLiteralExpression node) {
    visitJSExpression(node);
  }
}
