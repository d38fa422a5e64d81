// Stands in for the host IDE's API: a scope of given elements.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;

public class LocalSearchScope extends SearchScope {
  /**
   * The element is dropped; a real scope keeps it.
   */
  public LocalSearchScope(PsiElement element) {
  }
}
