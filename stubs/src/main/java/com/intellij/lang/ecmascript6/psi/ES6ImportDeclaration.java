// Stands in for the host IDE's API: an import statement: 'import', what it imports, its from clause, ';'.
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.PsiElementBase;

public class ES6ImportDeclaration extends PsiElementBase implements JSStatement {
  public ES6ImportDeclaration(PsiElement... children) {
    super(children);
  }
}
