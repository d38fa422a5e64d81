// Stands in for the host IDE's API: the JavaScript file type.
package com.intellij.lang.javascript;

import com.intellij.openapi.fileTypes.LanguageFileType;

public final class JavaScriptFileType extends LanguageFileType {
  public static final JavaScriptFileType INSTANCE = new JavaScriptFileType();

  private JavaScriptFileType() {
    super("JavaScript", "js", "mjs", "cjs");
  }
}
