// Stands in for the host IDE's API: a comment in a tree.
package com.intellij.psi;

public interface PsiComment extends PsiElement {
}
