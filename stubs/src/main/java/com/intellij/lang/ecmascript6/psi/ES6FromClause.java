// Stands in for the host IDE's API: the from clause of an import: 'from' and the module's quoted name as its last token.
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.PsiElementBase;

public class ES6FromClause extends PsiElementBase implements JSElement {
  public ES6FromClause(PsiElement... children) {
    super(children);
  }

  /** The module's name as written, with its quotes. */
  public String getReferenceText() {
    PsiElement last = getLastChild();
    return last == null ? null : last.getText();
  }
}
