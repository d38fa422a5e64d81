// Stands in for the host IDE's API: makes pointers to elements.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public final class SmartPointerManager {
  private static final SmartPointerManager INSTANCE = new SmartPointerManager();

  /**
   * One instance serves every project here, unlike the IDE, which keeps one per project.
   */
  public static SmartPointerManager getInstance(Project project) {
    return INSTANCE;
  }

  public <E extends PsiElement> SmartPsiElementPointer<E> createSmartPsiElementPointer(E element) {
    return new SmartPsiElementPointer<>(element);
  }
}
