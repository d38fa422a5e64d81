// Stands in for the host IDE's API: the manipulator of an element; a token's text is changed in place.
package com.intellij.psi;

import com.intellij.psi.impl.source.tree.LeafPsiElement;

public final class ElementManipulators {
  private ElementManipulators() {
  }

  @SuppressWarnings("unchecked")
  public static <T extends PsiElement> ElementManipulator<T> getManipulator(T element) {
    if (!(element instanceof LeafPsiElement)) {
      // Only leaves get a manipulator here; the platform finds one registered for the element's
      // class.
      return null;
    }
    return (ElementManipulator<T>)(ElementManipulator<LeafPsiElement>)(leaf, range, newContent) -> {
      leaf.setText(range.replace(leaf.getText(), newContent));
      return leaf;
    };
  }
}
