// Stands in for the host IDE's API: the JSON file type.
package com.intellij.json;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;

public final class JsonFileType extends LanguageFileType {
  public static final JsonFileType INSTANCE = new JsonFileType();

  private JsonFileType() {
    super("JSON", "json");
  }

  @Override
  public Language getLanguage() {
    return JsonLanguage.INSTANCE;
  }
}
