// Stands in for the host IDE's API: the references that the registered contributors (point com.intellij.psi.referenceContributor) give an element of their language.
package com.intellij.psi.impl.source.resolve.reference;

import com.intellij.openapi.util.Pair;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.util.ProcessingContext;
import host.PluginDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ReferenceProvidersRegistry {
  private static final String POINT = "com.intellij.psi.referenceContributor";
  private static final Map<String, PsiReferenceRegistrar> ourRegistrars = new ConcurrentHashMap<>();

  private ReferenceProvidersRegistry() {
  }

  public static PsiReference[] getReferencesFromProviders(PsiElement element) {
    List<PsiReference> result = new ArrayList<>();
    for (Pair<ElementPattern<?>, PsiReferenceProvider> provider : registrar(element.getLanguage().getID()).getProviders()) {
      ProcessingContext context = new ProcessingContext();
      if (provider.first.accepts(element, context)) {
        Collections.addAll(result, provider.second.getReferencesByElement(element, context));
      }
    }
    return result.toArray(PsiReference.EMPTY_ARRAY);
  }

  private static PsiReferenceRegistrar registrar(String language) {
    return ourRegistrars.computeIfAbsent(language, id -> {
      PsiReferenceRegistrar registrar = new PsiReferenceRegistrar();
      List<PluginDescriptor.Entry> entries = PluginDescriptor.getInstance().entries(POINT);
      List<PsiReferenceContributor> contributors = PluginDescriptor.getInstance().getExtensions(POINT);
      for (int i = 0; i < entries.size(); i++) {
        String entryLanguage = entries.get(i).get("language");
        if (entryLanguage == null || entryLanguage.equals(id)) {
          contributors.get(i).registerReferenceProviders(registrar);
        }
      }
      return registrar;
    });
  }
}
