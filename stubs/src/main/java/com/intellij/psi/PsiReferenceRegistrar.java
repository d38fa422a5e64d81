// Stands in for the host IDE's API: keeps the reference providers that contributors register, each with its pattern.
package com.intellij.psi;

import com.intellij.openapi.util.Pair;
import com.intellij.patterns.ElementPattern;

import java.util.ArrayList;
import java.util.List;

public class PsiReferenceRegistrar {
  private final List<Pair<ElementPattern<?>, PsiReferenceProvider>> myProviders = new ArrayList<>();

  public void registerReferenceProvider(ElementPattern<? extends PsiElement> pattern, PsiReferenceProvider provider) {
    myProviders.add(Pair.create(pattern, provider));
  }

  public List<Pair<ElementPattern<?>, PsiReferenceProvider>> getProviders() {
    return myProviders;
  }
}
