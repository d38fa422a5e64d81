// Stands in for the host IDE's API: gives the documentation of an element (point com.intellij.lang.documentationProvider): the quick info on hover and the full documentation.
package com.intellij.lang.documentation;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;

import java.util.List;

public interface DocumentationProvider {
  String getQuickNavigateInfo(PsiElement element, PsiElement originalElement);

  List<String> getUrlFor(PsiElement element, PsiElement originalElement);

  String generateDoc(PsiElement element, PsiElement originalElement);

  PsiElement getDocumentationElementForLookupItem(PsiManager psiManager, Object object, PsiElement element);

  PsiElement getDocumentationElementForLink(PsiManager psiManager, String link, PsiElement context);
}
