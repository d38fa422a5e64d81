// Stands in for the host IDE's API: a var, let or const statement declaring its variables.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.PsiElementBase;

public class JSVarStatement extends PsiElementBase implements JSStatement {
  public JSVarStatement(PsiElement... children) {
    super(children);
  }

  public JSVariable[] getVariables() {
    return findChildrenByClass(JSVariable.class).toArray(new JSVariable[0]);
  }
}
