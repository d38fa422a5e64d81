// Stands in for the host IDE's API: the JavaScript code style, at its defaults.
package com.intellij.lang.javascript.formatter;

import com.intellij.psi.PsiElement;

public class JSCodeStyleSettings {
  public boolean USE_DOUBLE_QUOTES = false;

  public static JSCodeStyleSettings getSettings(PsiElement element) {
    // The element is ignored and every call gives fresh defaults, unlike the host, which reads the
    // code style of the element's file.
    return new JSCodeStyleSettings();
  }
}
