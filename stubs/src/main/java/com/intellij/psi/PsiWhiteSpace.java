// Stands in for the host IDE's API: white space in a tree.
package com.intellij.psi;

public interface PsiWhiteSpace extends PsiElement {
}
