// Stands in for the host IDE's API: an element of a JavaScript file's tree.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

public interface JSElement extends PsiElement {
}
