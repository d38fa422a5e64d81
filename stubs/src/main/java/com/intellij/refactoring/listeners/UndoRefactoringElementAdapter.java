// Stands in for the host IDE's API: one method for a move or a rename.
package com.intellij.refactoring.listeners;

import com.intellij.psi.PsiElement;

public abstract class UndoRefactoringElementAdapter implements RefactoringElementListener {
  @Override
  public void elementMoved(PsiElement newElement) {
    refactored(newElement, null);
  }

  @Override
  public void elementRenamed(PsiElement newElement) {
    refactored(newElement, null);
  }

  /**
   * Both callbacks here pass null as oldQualifiedName; the IDE's adapter also calls this on undo,
   * with the old name.
   */
  protected abstract void refactored(PsiElement element, String oldQualifiedName);
}
