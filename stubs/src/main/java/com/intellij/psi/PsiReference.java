// Stands in for the host IDE's API: a reference from an element to the element it names.
package com.intellij.psi;

public interface PsiReference {
  PsiElement resolve();
}
