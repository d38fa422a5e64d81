// Stands in for the host IDE's API: finds the file type of a file by its extension.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.TypeScriptFileType;

import java.util.List;

public final class FileTypeRegistry {
  /**
   * Only five types are known; other extensions give UnknownFileType, though the IDE registers
   * many more.
   */
  private static final List<LanguageFileType> TYPES = List.of(JavaScriptFileType.INSTANCE, TypeScriptFileType.INSTANCE, com.intellij.json.JsonFileType.INSTANCE,
                                                              com.intellij.psi.css.CssFileType.INSTANCE, com.intellij.ide.highlighter.HtmlFileType.INSTANCE);

  private FileTypeRegistry() {
  }

  public static FileType getFileTypeByName(String name) {
    return TYPES.stream().filter(type -> type.getName().equals(name)).findFirst().orElse(null);
  }

  public static FileType getFileTypeByExtension(String extension) {
    for (LanguageFileType type : TYPES) {
      if (type.hasExtension(extension)) {
        return type;
      }
    }
    return UnknownFileType.INSTANCE;
  }
}
