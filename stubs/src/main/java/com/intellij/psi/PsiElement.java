// Stands in for the host IDE's API: an element of a file's syntax tree; a test assembles the tree the host's parser would give.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;

public interface PsiElement {
  Project getProject();

  PsiFile getContainingFile();

  Language getLanguage();

  default void accept(PsiElementVisitor visitor) {
    visitor.visitElement(this);
  }

  default void acceptChildren(PsiElementVisitor visitor) {
  }

  default PsiReference[] getReferences() {
    return new PsiReference[0];
  }
}
