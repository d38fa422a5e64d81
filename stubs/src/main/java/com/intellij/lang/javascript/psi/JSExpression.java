// Stands in for the host IDE's API: an expression of a JavaScript syntax tree.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

public interface JSExpression extends PsiElement {
}
