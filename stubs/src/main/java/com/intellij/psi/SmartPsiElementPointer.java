// Stands in for the host IDE's API: a pointer to an element that survives changes of its tree; here it holds the element.
package com.intellij.psi;

public class SmartPsiElementPointer<E extends PsiElement> {
  private final E myElement;

  public SmartPsiElementPointer(E element) {
    myElement = element;
  }

  public E getElement() {
    return myElement;
  }
}
