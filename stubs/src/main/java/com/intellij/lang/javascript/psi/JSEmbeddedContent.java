// Stands in for the host IDE's API: script embedded in an HTML tag or attribute.
package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;

public interface JSEmbeddedContent extends PsiElement {
}
