// Stands in for the host IDE's API: an element of a syntax tree as whoever builds the tree (the host's parser; here a test or PsiFileFactory) puts it together: its children in order, its text theirs.
package com.intellij.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.List;

public class PsiElementBase extends UserDataHolderBase implements PsiElement, ASTNode {
  private PsiElementBase myParent;
  private final List<PsiElement> myChildren = new ArrayList<>();

  public PsiElementBase(PsiElement... children) {
    for (PsiElement child : children) {
      insert(myChildren.size(), child);
    }
  }

  @Override
  public Project getProject() {
    PsiFile file = getContainingFile();
    return file == null ? null : file.getProject();
  }

  @Override
  public PsiFile getContainingFile() {
    PsiElement element = this;
    while (element != null && !(element instanceof PsiFile)) {
      element = element.getParent();
    }
    return (PsiFile)element;
  }

  @Override
  public Language getLanguage() {
    PsiFile file = getContainingFile();
    return file == null || file == this ? Language.ANY : file.getLanguage();
  }

  @Override
  public PsiElement getParent() {
    return myParent;
  }

  @Override
  public PsiElement[] getChildren() {
    return myChildren.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public PsiElement getFirstChild() {
    return myChildren.isEmpty() ? null : myChildren.get(0);
  }

  @Override
  public PsiElement getLastChild() {
    return myChildren.isEmpty() ? null : myChildren.get(myChildren.size() - 1);
  }

  @Override
  public PsiElement getNextSibling() {
    return sibling(1);
  }

  @Override
  public PsiElement getPrevSibling() {
    return sibling(-1);
  }

  private PsiElement sibling(int step) {
    if (myParent == null) {
      return null;
    }
    int index = myParent.myChildren.indexOf(this) + step;
    return index >= 0 && index < myParent.myChildren.size() ? myParent.myChildren.get(index) : null;
  }

  @Override
  public String getText() {
    StringBuilder text = new StringBuilder();
    for (PsiElement child : myChildren) {
      text.append(child.getText());
    }
    return text.toString();
  }

  @Override
  public int getTextLength() {
    return getText().length();
  }

  /** The kind of the node; elements whose builder gives none have none. */
  @Override
  public IElementType getElementType() {
    return null;
  }

  @Override
  public CharSequence getChars() {
    return getText();
  }

  @Override
  public int getStartOffset() {
    return getTextRange().getStartOffset();
  }

  @Override
  public ASTNode getTreeParent() {
    return myParent;
  }

  @Override
  public ASTNode findChildByType(IElementType type) {
    for (PsiElement child : myChildren) {
      if (child instanceof ASTNode node && node.getElementType() == type) {
        return node;
      }
    }
    return null;
  }

  @Override
  public PsiElement getPsi() {
    return this;
  }

  @Override
  public TextRange getTextRange() {
    int start = 0;
    if (myParent != null) {
      start = myParent.getTextRange().getStartOffset();
      for (PsiElement child : myParent.myChildren) {
        if (child == this) {
          break;
        }
        start += child.getTextLength();
      }
    }
    return TextRange.from(start, getTextLength());
  }

  @Override
  public PsiReference[] getReferences() {
    // Every element here asks the registered reference contributors, while in IntelliJ an element
    // gets contributed references only when its own class asks the registry for them, as reference
    // hosts do.
    return ReferenceProvidersRegistry.getReferencesFromProviders(this);
  }

  @Override
  public boolean isValid() {
    return myParent != null ? myParent.isValid() : this instanceof PsiFile;
  }

  @Override
  public boolean isPhysical() {
    PsiFile file = getContainingFile();
    return file != null && (file == this || file.isPhysical());
  }

  /** Adds the element as the last child; an element that sits in another tree is moved. */
  @Override
  public PsiElement add(PsiElement element) {
    return insert(myChildren.size(), element);
  }

  /** Adds the element before the anchor, or last when there is none. */
  @Override
  public PsiElement addBefore(PsiElement element, PsiElement anchor) {
    return insert(anchor == null ? myChildren.size() : indexOf(anchor), element);
  }

  /** Adds the element after the anchor, or first when there is none. */
  @Override
  public PsiElement addAfter(PsiElement element, PsiElement anchor) {
    return insert(anchor == null ? 0 : indexOf(anchor) + 1, element);
  }

  @Override
  public PsiElement replace(PsiElement newElement) {
    PsiElementBase parent = myParent;
    int index = parent.indexOf(this);
    parent.remove(this);
    return parent.insert(index, newElement);
  }

  @Override
  public void delete() {
    myParent.remove(this);
  }

  private int indexOf(PsiElement child) {
    int index = myChildren.indexOf(child);
    if (index < 0) {
      throw new IllegalArgumentException(child + " is not a child of " + this);
    }
    return index;
  }

  private PsiElement insert(int index, PsiElement element) {
    // The very element given is linked in, never a copy, while IntelliJ's add, addBefore, addAfter
    // and replace may insert a copy and return that; an element not built on this class throws
    // ClassCastException here.
    PsiElementBase child = (PsiElementBase)element;
    if (child.myParent != null) {
      child.myParent.remove(child);
    }
    myChildren.add(index, child);
    child.myParent = this;
    changed();
    return child;
  }

  private void remove(PsiElement child) {
    myChildren.remove(child);
    ((PsiElementBase)child).myParent = null;
    changed();
  }

  /** Called when the subtree changes; the file counts its changes. */
  protected void changed() {
    if (myParent != null) {
      myParent.changed();
    }
  }

  /** The first child of the class, or null. */
  protected <T> T findChildByClass(Class<T> aClass) {
    for (PsiElement child : myChildren) {
      if (aClass.isInstance(child)) {
        return aClass.cast(child);
      }
    }
    return null;
  }

  /** The children of the class, in order. */
  protected <T> List<T> findChildrenByClass(Class<T> aClass) {
    List<T> result = new ArrayList<>();
    for (PsiElement child : myChildren) {
      if (aClass.isInstance(child)) {
        result.add(aClass.cast(child));
      }
    }
    return result;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + getText();
  }
}
