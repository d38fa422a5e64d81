// Stands in for the host IDE's API: a declared variable: its name, then maybe '=' and its initializer.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.PsiElementBase;

public class JSVariable extends PsiElementBase implements JSElement {
  public JSVariable(PsiElement... children) {
    super(children);
  }

  public String getName() {
    PsiElement name = getFirstChild();
    return name == null ? null : name.getText().trim();
  }

  public JSExpression getInitializer() {
    return findChildByClass(JSExpression.class);
  }
}
