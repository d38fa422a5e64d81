// Stands in for the host IDE's API: a name, alone or after a qualifier (a.b), in a JavaScript syntax tree.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.PsiElementBase;

public class JSReferenceExpression extends PsiElementBase implements JSExpression {
  private final JSExpression myQualifier;
  private final String myReferencedName;

  public JSReferenceExpression(JSExpression qualifier, String referencedName) {
    super(qualifier == null ? new PsiElement[0] : new PsiElement[]{qualifier});
    myQualifier = qualifier;
    myReferencedName = referencedName;
  }

  public JSExpression getQualifier() {
    return myQualifier;
  }

  public String getReferencedName() {
    return myReferencedName;
  }
}
