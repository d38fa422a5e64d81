// Stands in for the host IDE's API: told when a file or element is moved or renamed.
package com.intellij.refactoring.listeners;

import com.intellij.psi.PsiElement;

public interface RefactoringElementListener {
  void elementMoved(PsiElement newElement);

  void elementRenamed(PsiElement newElement);
}
