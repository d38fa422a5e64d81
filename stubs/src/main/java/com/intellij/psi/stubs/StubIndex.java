// Stands in for the host IDE's API: the index of declarations; there is no index here, so nothing is found in it.
package com.intellij.psi.stubs;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;

public final class StubIndex {
  private static final StubIndex INSTANCE = new StubIndex();

  public static StubIndex getInstance() {
    return INSTANCE;
  }

  public <Key, Psi extends PsiElement> boolean processElements(StubIndexKey<Key, Psi> indexKey, Key key, Project project, GlobalSearchScope scope,
                                                               Class<Psi> requiredClass, Processor<? super Psi> processor) {
    // Never calls processor; the real index feeds each match.
    return true;
  }
}
