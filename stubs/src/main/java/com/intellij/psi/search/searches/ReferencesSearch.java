// Stands in for the host IDE's API: finds the references to an element; without the host's resolve none are found here.
package com.intellij.psi.search.searches;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.Query;

import java.util.List;

public final class ReferencesSearch {
  private ReferencesSearch() {
  }

  public static Query<PsiReference> search(PsiElement element, SearchScope scope) {
    return List::of;
  }
}
