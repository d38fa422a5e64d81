// Stands in for the host IDE's API: an inner node of a tree; its text is its children's.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.List;

public class CompositeElement extends TreeElement {
  private final List<TreeElement> myChildren = new ArrayList<>();

  public CompositeElement(IElementType type, TreeElement... children) {
    super(type);
    for (TreeElement child : children) {
      addChild(child);
    }
  }

  public List<TreeElement> getChildList() {
    return myChildren;
  }

  public void addChild(TreeElement child) {
    child.myParent = this;
    myChildren.add(child);
  }

  /** Puts the new child in the old one's place; the old one no longer stands in the tree. */
  public void replaceChild(TreeElement oldChild, TreeElement newChild) {
    myChildren.set(myChildren.indexOf(oldChild), newChild);
    newChild.myParent = this;
    oldChild.myParent = null;
  }

  public void removeChild(TreeElement child) {
    myChildren.remove(child);
    child.myParent = null;
  }

  @Override
  public String getText() {
    StringBuilder builder = new StringBuilder();
    for (TreeElement child : myChildren) {
      builder.append(child.getText());
    }
    return builder.toString();
  }

  @Override
  public PsiElement[] getChildren() {
    return myChildren.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Override
  public ASTNode findChildByType(IElementType type) {
    for (TreeElement child : myChildren) {
      if (child.getElementType() == type) {
        return child;
      }
    }
    return null;
  }

  /** The deepest node that covers the offset, relative to this node's start. */
  public TreeElement findLeafAt(int offset) {
    int start = 0;
    for (TreeElement child : myChildren) {
      int end = start + child.getTextLength();
      if (offset < end) {
        return child instanceof CompositeElement composite ? composite.findLeafAt(offset - start) : child;
      }
      start = end;
    }
    return null;
  }
}
