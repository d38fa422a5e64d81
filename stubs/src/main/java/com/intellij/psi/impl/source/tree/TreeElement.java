// Stands in for the host IDE's API: a node of a tree; its offset is where it stands in its file's text.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

public abstract class TreeElement extends UserDataHolderBase implements ASTNode, PsiElement {
  private final IElementType myType;
  CompositeElement myParent;

  protected TreeElement(IElementType type) {
    myType = type;
  }

  @Override
  public IElementType getElementType() {
    return myType;
  }

  @Override
  public CompositeElement getTreeParent() {
    return myParent;
  }

  @Override
  public int getStartOffset() {
    if (myParent == null) {
      return 0;
    }
    int offset = myParent.getStartOffset();
    for (TreeElement sibling : myParent.getChildList()) {
      if (sibling == this) {
        break;
      }
      offset += sibling.getTextLength();
    }
    return offset;
  }

  @Override
  public abstract String getText();

  @Override
  public CharSequence getChars() {
    return getText();
  }

  @Override
  public int getTextLength() {
    return getText().length();
  }

  @Override
  public PsiElement getPsi() {
    return this;
  }

  @Override
  public ASTNode getNode() {
    return this;
  }

  @Override
  public PsiElement getParent() {
    return myParent;
  }

  @Override
  public PsiFile getContainingFile() {
    TreeElement element = this;
    while (element != null && !(element instanceof PsiFile)) {
      element = element.myParent;
    }
    return (PsiFile)element;
  }

  @Override
  public Project getProject() {
    PsiFile file = getContainingFile();
    return file == this ? null : file.getProject();
  }

  @Override
  public Language getLanguage() {
    return getContainingFile().getLanguage();
  }

  /** An element is valid while it stands in its file. */
  @Override
  public boolean isValid() {
    PsiFile file = getContainingFile();
    return file != null && (file == this || file.isValid());
  }

  @Override
  public ASTNode findChildByType(IElementType type) {
    return null;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + getText();
  }
}
