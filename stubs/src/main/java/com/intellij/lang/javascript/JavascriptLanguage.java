// Stands in for the host IDE's API: the JavaScript language.
package com.intellij.lang.javascript;

import com.intellij.lang.Language;

public final class JavascriptLanguage extends Language {
  public static final JavascriptLanguage INSTANCE = new JavascriptLanguage();

  private JavascriptLanguage() {
    super("JavaScript");
  }
}
