// Stands in for the host IDE's API: an expression used as a statement, with its ';'.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.PsiElementBase;

public class JSExpressionStatement extends PsiElementBase implements JSStatement {
  public JSExpressionStatement(PsiElement... children) {
    super(children);
  }

  public JSExpression getExpression() {
    return findChildByClass(JSExpression.class);
  }
}
