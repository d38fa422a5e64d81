// Stands in for the host IDE's API: the JavaScript file type.
package com.intellij.lang.javascript;

public final class JavaScriptSupportLoader {
  public static final JavaScriptFileType JAVASCRIPT = JavaScriptFileType.INSTANCE;

  private JavaScriptSupportLoader() {
  }
}
