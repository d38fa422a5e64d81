// Stands in for the host IDE's API: the arguments of a call with their parentheses and commas.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.PsiElementBase;

public class JSArgumentList extends PsiElementBase implements JSElement {
  public JSArgumentList(PsiElement... children) {
    super(children);
  }

  public JSExpression[] getArguments() {
    return findChildrenByClass(JSExpression.class).toArray(new JSExpression[0]);
  }
}
