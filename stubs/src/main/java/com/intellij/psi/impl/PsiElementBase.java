// Stands in for the host IDE's API: an element of a syntax tree with its children; it belongs to the file above it.
package com.intellij.psi.impl;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import java.util.List;

public abstract class PsiElementBase implements PsiElement {
  private final List<PsiElement> myChildren;
  private PsiElementBase myParent;

  protected PsiElementBase(PsiElement... children) {
    myChildren = List.of(children);
    for (PsiElement child : children) {
      if (child instanceof PsiElementBase base) {
        base.myParent = this;
      }
    }
  }

  public PsiElement getParent() {
    return myParent;
  }

  @Override
  public PsiFile getContainingFile() {
    return myParent == null ? null : myParent.getContainingFile();
  }

  @Override
  public Project getProject() {
    return getContainingFile().getProject();
  }

  @Override
  public Language getLanguage() {
    return getContainingFile().getLanguage();
  }

  @Override
  public void acceptChildren(PsiElementVisitor visitor) {
    for (PsiElement child : myChildren) {
      child.accept(visitor);
    }
  }
}
