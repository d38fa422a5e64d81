// Stands in for the host IDE's API: a literal, e.g. a quoted string.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.source.tree.LeafPsiElement;

public class JSLiteralExpression extends LeafPsiElement implements JSExpression {
  public JSLiteralExpression(String text) {
    super(text);
  }

  public boolean isQuotedLiteral() {
    String text = getText();
    return text.length() >= 2 && (text.charAt(0) == '\'' || text.charAt(0) == '"' || text.charAt(0) == '`');
  }

  /** The text of a quoted literal without its quotes; null for others. */
  public String getStringValue() {
    return isQuotedLiteral() ? getText().substring(1, getTextLength() - 1) : null;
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
