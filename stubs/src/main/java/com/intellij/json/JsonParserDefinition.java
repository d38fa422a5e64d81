// Stands in for the host IDE's API: builds the tree of a JSON text, read with gson (the JSON library) in place of the host's parser; a text that is no JSON gets one token.
package com.intellij.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonLiteral;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class JsonParserDefinition {
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

  private JsonParserDefinition() {
  }

  /**
   * Unlike the host's ParserDefinition, whose createFile takes a FileViewProvider, this static
   * helper builds the whole tree at once.
   */
  public static JsonFile createFile(Project project, VirtualFile file, String name, String text) {
    if (text.isBlank()) {
      return new JsonFile(project, file, name);
    }
    try {
      // Whitespace between tokens is dropped, unlike in the host's tree.
      return new JsonFile(project, file, name, toPsi(JsonParser.parseString(text)));
    }
    catch (JsonParseException e) {
      // Text that is no JSON becomes one leaf, not the host's tree with error elements.
      return new JsonFile(project, file, name, new LeafPsiElement(text));
    }
  }

  private static PsiElement toPsi(JsonElement element) {
    if (element.isJsonObject()) {
      List<PsiElement> properties = new ArrayList<>();
      for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
        properties.add(new JsonProperty(new JsonStringLiteral(GSON.toJson(entry.getKey())), new LeafPsiElement(":"), toPsi(entry.getValue())));
      }
      return new JsonObject(delimited("{", properties, "}"));
    }
    if (element.isJsonArray()) {
      return new JsonArray(delimited("[", element.getAsJsonArray().asList().stream().map(JsonParserDefinition::toPsi).toList(), "]"));
    }
    if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
      return new JsonStringLiteral(GSON.toJson(element));
    }
    return new JsonLiteral(element.toString());
  }

  /** The open token, the items separated by ",", the close token. */
  private static PsiElement[] delimited(String open, List<PsiElement> items, String close) {
    List<PsiElement> children = new ArrayList<>();
    children.add(new LeafPsiElement(open));
    for (PsiElement item : items) {
      if (children.size() > 1) {
        children.add(new LeafPsiElement(","));
      }
      children.add(item);
    }
    children.add(new LeafPsiElement(close));
    return children.toArray(PsiElement.EMPTY_ARRAY);
  }
}
