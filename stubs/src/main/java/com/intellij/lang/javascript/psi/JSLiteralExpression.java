// Stands in for the host IDE's API: a literal such as './a' in a JavaScript syntax tree, with the references the host finds in it.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.PsiElementBase;

public class JSLiteralExpression extends PsiElementBase implements JSExpression {
  private final String myText;
  private final PsiReference[] myReferences;

  public JSLiteralExpression(String text, PsiReference... references) {
    myText = text;
    myReferences = references;
  }

  public String getText() {
    return myText;
  }

  @Override
  public PsiReference[] getReferences() {
    return myReferences;
  }
}
