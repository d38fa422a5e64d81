// Stands in for the host IDE's API: the HTML language.
package com.intellij.lang.html;

import com.intellij.lang.Language;

public final class HTMLLanguage extends Language {
  public static final HTMLLanguage INSTANCE = new HTMLLanguage();

  private HTMLLanguage() {
    super("HTML");
  }
}
