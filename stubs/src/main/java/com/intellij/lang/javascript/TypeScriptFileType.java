// Stands in for the host IDE's API: the TypeScript file type.
package com.intellij.lang.javascript;

import com.intellij.openapi.fileTypes.LanguageFileType;

public final class TypeScriptFileType extends LanguageFileType {
  public static final TypeScriptFileType INSTANCE = new TypeScriptFileType();

  private TypeScriptFileType() {
    super("TypeScript", "ts", "mts", "cts");
  }
}
