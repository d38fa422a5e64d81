// Stands in for the host IDE's API: a literal, e.g. a quoted string.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.source.tree.LeafPsiElement;

public class JSLiteralExpression extends LeafPsiElement implements JSExpression {
  public JSLiteralExpression(String text) {
    super(text);
  }

  @Override
  public void accept(PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor jsVisitor) {
      jsVisitor.visitJSLiteralExpression(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
