// Stands in for the host IDE's API: the CSS file type.
package com.intellij.psi.css;

import com.intellij.openapi.fileTypes.LanguageFileType;

public final class CssFileType extends LanguageFileType {
  public static final CssFileType INSTANCE = new CssFileType();

  private CssFileType() {
    super("CSS", "css");
  }
}
