// Stands in for the host IDE's API: an element of a file's syntax tree (see PsiElementBase for the tree itself).
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.util.IncorrectOperationException;

import javax.swing.Icon;

public interface PsiElement extends UserDataHolder {
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];

  Project getProject();

  PsiFile getContainingFile();

  Language getLanguage();

  default PsiManager getManager() {
    return PsiManager.getInstance(getProject());
  }

  default PsiElement getParent() {
    return null;
  }

  /** The element as a node of its tree. */
  default com.intellij.lang.ASTNode getNode() {
    return this instanceof com.intellij.lang.ASTNode node ? node : null;
  }

  default PsiElement[] getChildren() {
    return EMPTY_ARRAY;
  }

  default PsiElement getFirstChild() {
    return null;
  }

  default PsiElement getLastChild() {
    return null;
  }

  default PsiElement getNextSibling() {
    return null;
  }

  default PsiElement getPrevSibling() {
    return null;
  }

  default String getText() {
    return "";
  }

  default int getTextLength() {
    return getText().length();
  }

  /**
   * The range here starts at zero wherever the element sits, whereas in the platform it gives the
   * element's offsets within its file.
   */
  default TextRange getTextRange() {
    return new TextRange(0, getTextLength());
  }

  default PsiReference getReference() {
    PsiReference[] references = getReferences();
    return references.length == 0 ? null : references[0];
  }

  default PsiReference[] getReferences() {
    return PsiReference.EMPTY_ARRAY;
  }

  default boolean isValid() {
    return true;
  }

  default boolean isPhysical() {
    return true;
  }

  default Icon getIcon(int flags) {
    return null;
  }

  default void accept(PsiElementVisitor visitor) {
    visitor.visitElement(this);
  }

  default void acceptChildren(PsiElementVisitor visitor) {
    for (PsiElement child : getChildren()) {
      child.accept(visitor);
    }
  }

  default PsiElement add(PsiElement element) {
    throw new IncorrectOperationException("Cannot add to " + this);
  }

  default PsiElement addBefore(PsiElement element, PsiElement anchor) {
    throw new IncorrectOperationException("Cannot add to " + this);
  }

  default PsiElement addAfter(PsiElement element, PsiElement anchor) {
    throw new IncorrectOperationException("Cannot add to " + this);
  }

  default PsiElement replace(PsiElement newElement) {
    throw new IncorrectOperationException("Cannot replace " + this);
  }

  default void delete() {
    throw new IncorrectOperationException("Cannot delete " + this);
  }
}
