// Stands in for the host IDE's API: walks the trees of elements.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;

public final class PsiTreeUtil {
  private PsiTreeUtil() {
  }

  public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> aClass) {
    return getParentOfType(element, aClass, true);
  }

  public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> aClass, boolean strict) {
    PsiElement current = element == null || !strict ? element : element.getParent();
    while (current != null && !(current instanceof PsiFile && !aClass.isInstance(current))) {
      if (aClass.isInstance(current)) {
        return aClass.cast(current);
      }
      current = current.getParent();
    }
    return null;
  }

  public static boolean isAncestor(PsiElement ancestor, PsiElement element, boolean strict) {
    PsiElement current = strict ? element.getParent() : element;
    while (current != null) {
      if (current == ancestor) {
        return true;
      }
      current = current.getParent();
    }
    return false;
  }

  public static boolean hasErrorElements(PsiElement element) {
    if (element instanceof PsiErrorElement) {
      return true;
    }
    for (PsiElement child : element.getChildren()) {
      if (hasErrorElements(child)) {
        return true;
      }
    }
    return false;
  }
}
