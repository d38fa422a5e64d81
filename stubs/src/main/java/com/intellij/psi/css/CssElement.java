// Stands in for the host IDE's API: an element of a CSS tree.
package com.intellij.psi.css;

import com.intellij.psi.PsiElement;

public interface CssElement extends PsiElement {
}
