// Stands in for the host IDE's API: resolve helpers; the language level here is ECMAScript 6 and later (see DialectDetector).
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.psi.PsiElement;

public final class JSResolveUtil {
  private JSResolveUtil() {
  }

  public static boolean isEcmaScript5(PsiElement element) {
    return false;
  }
}
