// Stands in for the host IDE's API: the platform's standard file types.
package com.intellij.openapi.fileTypes;

public final class StdFileTypes {
  public static final LanguageFileType JSPX = new LanguageFileType("JSPX", "jspx") { };

  private StdFileTypes() {
  }
}
