// Stands in for the host IDE's API: a selector: its simple selectors, in order.
package com.intellij.psi.css;

import com.intellij.psi.PsiElement;

public interface CssSelector extends CssElement {
  /** How specific the selector is: ids, then classes and attributes, then element names. */
  record Specificity(int ids, int classes, int elements) implements Comparable<Specificity> {
    @Override
    public int compareTo(Specificity o) {
      return ids != o.ids ? Integer.compare(ids, o.ids) : classes != o.classes ? Integer.compare(classes, o.classes) : Integer.compare(elements, o.elements);
    }
  }

  Specificity getSpecificity();

  PsiElement[] getElements();
}
