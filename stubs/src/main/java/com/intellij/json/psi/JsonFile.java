// Stands in for the host IDE's API: a JSON file; saved laid out with two-space indents, as the host's formatter lays out what was added to it.
package com.intellij.json.psi;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.intellij.json.JsonFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.PsiFileImpl;

public class JsonFile extends PsiFileImpl implements JsonElement {
  public JsonFile(Project project, VirtualFile virtualFile, String name, PsiElement... children) {
    super(project, virtualFile, name, JsonFileType.INSTANCE, children);
  }

  public JsonValue getTopLevelValue() {
    return findChildByClass(JsonValue.class);
  }

  @Override
  protected String getTextToSave() {
    try {
      return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(JsonParser.parseString(getText())) + "\n";
    }
    catch (JsonParseException e) {
      return getText();
    }
  }
}
