// Stands in for the host IDE's API: a diagram node for an element of a syntax tree.
package com.intellij.diagram;

import com.intellij.psi.PsiElement;

public abstract class PsiDiagramNode<T extends PsiElement> implements DiagramNode<T> {
  private final T myElement;
  private final DiagramProvider<T> myProvider;

  protected PsiDiagramNode(T element, DiagramProvider<T> provider) {
    myElement = element;
    myProvider = provider;
  }

  public T getElement() {
    return myElement;
  }

  @Override
  public T getIdentifyingElement() {
    return myElement;
  }

  @Override
  public DiagramProvider<T> getProvider() {
    return myProvider;
  }
}
