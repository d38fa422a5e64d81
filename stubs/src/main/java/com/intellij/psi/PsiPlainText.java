// Stands in for the host IDE's API: the tree of a plain text file.
package com.intellij.psi;

public interface PsiPlainText extends PsiElement {
}
