// Stands in for the host IDE's API: where the parser found a syntax error.
package com.intellij.psi;

public interface PsiErrorElement extends PsiElement {
}
