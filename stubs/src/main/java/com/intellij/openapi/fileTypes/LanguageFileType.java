// Stands in for the host IDE's API: a file type known by its extensions.
package com.intellij.openapi.fileTypes;

import java.util.List;

public abstract class LanguageFileType implements FileType {
  private final String myName;
  private final List<String> myExtensions;

  protected LanguageFileType(String name, String... extensions) {
    myName = name;
    myExtensions = List.of(extensions);
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String getDefaultExtension() {
    return myExtensions.get(0);
  }

  /**
   * New Language per call here; the IDE returns the type's fixed language.
   */
  public com.intellij.lang.Language getLanguage() {
    return new com.intellij.lang.Language(myName);
  }

  public boolean hasExtension(String extension) {
    return extension != null && myExtensions.contains(extension);
  }
}
