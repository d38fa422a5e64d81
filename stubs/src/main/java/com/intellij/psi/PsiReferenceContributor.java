// Stands in for the host IDE's API: registers reference providers (point com.intellij.psi.referenceContributor).
package com.intellij.psi;

public abstract class PsiReferenceContributor {
  public abstract void registerReferenceProviders(PsiReferenceRegistrar registrar);
}
